package com.velrito.wittyedu.manager

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.luck.picture.lib.tools.DoubleUtils
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getLesson
import com.velrito.wittyedu.net.http.sendLoginCode
import com.velrito.wittyedu.view.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration
import stubserver.ApiServer

/**
 * The stand-in API server started in-process for each test, with the app pointed at it.
 */
abstract class ServerTest {

    protected lateinit var scope: CoroutineScope

    @Before
    fun startServer() {
        val port = ApiServer.start()
        System.setProperty("wittyedu.api", "http://127.0.0.1:$port/")
        scope = MainScope()
        // the gallery ignores an open within 800 ms (real time) of the last one, the last test's included
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, 0L)
    }

    @After
    fun stopServer() {
        scope.cancel()
        ApiServer.stop()
    }

    /** Runs the main looper until [done], as the app's main thread would. */
    protected fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    protected val screens = ArrayList<ActivityController<out Activity>>()

    @After
    fun closeScreens() {
        screens.asReversed().forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
    }

    /** The Activity [intent] names, started as the system would; ended after the test. */
    protected inline fun <reified T : Activity> startScreen(intent: Intent = Intent(RuntimeEnvironment.getApplication(), T::class.java)): T =
        Robolectric.buildActivity(T::class.java, intent).setup().also { screens += it }.get()

    /** The screen the app started last, checked to be a [T], opened. */
    protected inline fun <reified T : Activity> nextScreen(): T {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(intent?.component?.className == T::class.java.name) { "started ${intent?.component?.className}, not ${T::class.java.name}" }
        return startScreen(intent)
    }

    /** Like [await], with the main looper's clock moving on, so that layout frames and delayed posts run too. */
    protected fun settle(done: () -> Boolean = { true }) {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /** An SMS code for [phone], then login; returns the status login reported. */
    protected fun login(phone: String): Int {
        var sent = false
        ApiHelper.INSTANCE.sendLoginCode(scope, phone) { sent = true }
        await { sent }
        var status: Int? = null
        accountManager.login(scope, phone, ApiServer.lastCode(phone)!!, null) { s, _, _ -> status = s }
        await { status != null }
        return status!!
    }

    protected fun signIn(phone: String = "13800000001"): AccountModel {
        check(login(phone) == 1)
        return accountManager.currentAccount!!
    }

    /** MainActivity with the tab [index] of its navigation bar tapped; the activity and the fragment shown. */
    protected inline fun <reified T : Fragment> openTab(index: Int): Pair<MainActivity, T> {
        val activity = startScreen<MainActivity>()
        activity.findViewById<ViewGroup>(R.id.nav_bar).getChildAt(index).performClick()
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        await { (host.childFragmentManager.primaryNavigationFragment as? T)?.view != null }
        return activity to host.childFragmentManager.primaryNavigationFragment as T
    }

    protected fun lesson(id: String): LessonModel {
        var lesson: LessonModel? = null
        ApiHelper.INSTANCE.getLesson(scope, id) { lesson = it.success }
        await { lesson != null }
        return lesson!!
    }
}
