/*
 * Runs the app's screens in Robolectric against the stub server. It covers the first-run policy
 * and permission flow, phone-code login, the main screen's tabs, back handling and lifecycle
 * events. It also covers the return to Login when a login expires or another device signs in. The
 * helpers read the latest dialog or toast and find or click views by id. logIn enters a phone,
 * waits for the countdown, reads the code the stub server logged for that phone and logs in. The
 * test object subscribes to EventBus to record posted events and is unregistered after each test.
 */
package com.velrito.wittyedu.view

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.navigation.findNavController
import com.velrito.wittyedu.R
import com.velrito.wittyedu.WittyEduApplication
import com.velrito.wittyedu.common.EVENT_APPLICATION_ACTIVE
import com.velrito.wittyedu.common.EVENT_APPLICATION_PASSIVE
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.manager.account.DeviceManager
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.logout
import com.velrito.wittyedu.net.websocket.core.WSResponse
import com.velrito.wittyedu.net.websocket.core.WSResponseHeader
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.velrito.wittyedu.view.room.ClassRoomActivity
import com.velrito.wittyedu.widget.NavigationBar
import com.velrito.wittyedu.widget.WittyJSBridge
import com.velrito.wittyedu.widget.WittyWebView
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartupTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication() as WittyEduApplication

    /**
     * Looks in the latest dialog that Robolectric recorded.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    private fun Activity.view(id: Int) = findViewById<TextView>(id)

    private fun Activity.tap(id: Int) = findViewById<View>(id).performClick()

    /**
     * code lets a test change the logged code before it is typed; by default it is typed as sent.
     * The consent box is ticked before the login tap.
     */
    private fun LoginActivity.logIn(phone: String, code: (String) -> String = { it }) {
        view(R.id.et_phone).text = phone
        tap(R.id.btn_send)
        // The send button's text turning into the countdown marks the code as sent.
        await { view(R.id.btn_send).text.startsWith("重新获取") }
        view(R.id.et_code).text = code(ApiServer.lastCode(phone)!!)
        tap(R.id.iv_statement)
        tap(R.id.btn_login)
    }

    @Test
    fun firstRunShowsThePolicyAndAgreeingGoesToLogin() {
        val refused = startScreen<SplashActivity>()
        assertTrue(dialogText(R.id.tv_message).text.contains("《隐私政策》"))
        // Refusing the policy finishes the splash screen without moving on.
        dialogText(R.id.btn_cancel).performClick()
        assertTrue(refused.isFinishing)

        val splash = startScreen<SplashActivity>()
        dialogText(R.id.btn_confirm).performClick()
        // Agreeing stores PolicyShown and asks only for the phone-state permission; a denial still
        // leads on to Login.
        assertTrue(MMKV.defaultMMKV().decodeBool("PolicyShown"))
        val asked = shadowOf(splash).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_PHONE_STATE), asked.requestedPermissions.toList())
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        nextScreen<LoginActivity>()
        assertTrue(splash.isFinishing)
    }

    @Test
    fun theLoggedCodeSignsInAndANewPhoneGoesToVerify() {
        val login = startScreen<LoginActivity>()
        login.logIn("13800000001")
        assertEquals("验证码已发送成功", toast())
        // Right after sending, the countdown shows 59 s and the button is disabled. Idling the
        // main looper for 60 s below ends the countdown and restores the button text.
        assertEquals("重新获取59s", login.view(R.id.btn_send).text.toString())
        assertFalse(login.view(R.id.btn_send).isEnabled)
        await { login.isFinishing }
        nextScreen<MainActivity>()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertEquals("获取验证码", login.view(R.id.btn_send).text.toString())

        val other = startScreen<LoginActivity>()
        // A new phone goes to Verify instead of Main, with the signed-in account's id at the end
        // of the page URL, and the page's action 2 closes it.
        other.logIn("13800000077")
        await { other.isFinishing }
        val verify = nextScreen<VerifyActivity>()
        val web = shadowOf(verify.findViewById<WittyWebView>(R.id.webview))
        assertTrue(web.lastLoadedUrl.endsWith("user=" + accountManager.currentAccount!!.id))
        (web.getJavascriptInterface(WittyJSBridge.NAME) as WittyJSBridge).postMessage("""{"action": 2}""")
        settle { verify.isFinishing }
    }

    @Test
    fun aBadPhoneNoConsentOrAWrongCodeIsRefusedWithItsMessage() {
        val login = startScreen<LoginActivity>()
        // A 7-digit phone fails the format check, and logging in without consent is refused by a
        // toast.
        login.view(R.id.et_phone).text = "1380000"
        login.tap(R.id.btn_send)
        assertEquals("号码格式有误", toast())
        login.view(R.id.et_code).text = "123456"
        login.tap(R.id.btn_login)
        assertEquals("请同意并勾选“用户协议”和“隐私政策”", toast())
        // This time the phone is valid and consent is ticked, but the typed code is replaced, so
        // the login fails with a code error and no account is kept.
        login.logIn("13800000001") { "000000" }
        await { toast() == "验证码错误" }
        assertFalse(accountManager.hasAccount)
    }

    /**
     * Filled by onEvent while the test is registered with EventBus; posted.last() is the latest
     * event.
     */
    private val posted = ArrayList<Event>()

    @Subscribe
    fun onEvent(event: Event) {
        posted += event
    }

    @After
    fun stopListening() = EventBus.getDefault().unregister(this)

    @Test
    fun mainSwitchesTabsAndARetapPostsTheRefresh() {
        EventBus.getDefault().register(this)
        // A current lesson stored in the account's own MMKV file makes Main offer to go to class;
        // confirming starts ClassRoomActivity.
        MMKV.mmkvWithID(signIn().id).encode("ClassRoomVM/currentLesson", Gson().toJson(lesson("lesson-1")))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().also { screens += it }
        settle { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("当前有正在进行的课程，快去上课吧！", dialogText(R.id.tv_message).text.toString())
        dialogText(R.id.btn_confirm).performClick()
        assertEquals(ClassRoomActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val bar = { controller.get().findViewById<NavigationBar>(R.id.nav_bar) }
        val nav = { controller.get().findNavController(R.id.nav_host_fragment).currentDestination?.id }
        assertEquals(R.id.courseTableFragment, nav())
        bar().getChildAt(3).performClick()
        assertEquals(R.id.meFragment, nav())
        // Tapping the tab already shown posts a refresh naming its fragment instead of navigating.
        bar().getChildAt(3).performClick()
        assertEquals(Event(MainActivity.EVENT_REFRESH_FRAGMENT, "MeFragment"), posted.last())

        // After recreate, the bar and the navigation both stay on tab 3.
        controller.recreate()
        assertEquals(3, bar().index)
        assertEquals(R.id.meFragment, nav())

        // The sticky go-to-table event switches to tab 0 and leaves in its place a sticky pager
        // event with the same page, 1.
        EventBus.getDefault().postSticky(Event(MainActivity.EVENT_GO_TO_COURSE_TABLE, 1))
        assertEquals(0, bar().index)
        assertEquals(R.id.courseTableFragment, nav())
        assertEquals(Event("event_change_course_table_pager", 1), EventBus.getDefault().getStickyEvent(Event::class.java))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The first back press only warns by toast; the second one finishes Main.
        controller.get().onBackPressed()
        assertEquals("再按一次退出口才喵", toast())
        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)

        // The process lifecycle (what ProcessLifecycleOwner reports from the app's activities) drives the app's events.
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // Setting CREATED first makes ON_START a real change of state, since LifecycleRegistry
        // notifies observers only when the state moves.
        process.currentState = Lifecycle.State.CREATED
        process.handleLifecycleEvent(Lifecycle.Event.ON_START)
        assertTrue(app.foreground)
        assertEquals(EVENT_APPLICATION_ACTIVE, posted.last().action)
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertFalse(app.foreground)
        assertEquals(EVENT_APPLICATION_PASSIVE, posted.last().action)
    }

    @Test
    fun anInvalidLoginReplyOrDeviceBringsLoginBack() {
        signIn()
        val main = startScreen<MainActivity>()
        var out = false
        // Logging out on the server leaves the app holding a stale login; tapping tab 0 is then
        // expected to end on Login.
        ApiHelper.INSTANCE.logout(scope, DeviceManager.deviceId(accountManager.currentAccount!!.id)) { out = true }
        await { out }
        main.findViewById<NavigationBar>(R.id.nav_bar).getChildAt(0).performClick()
        await { shadowOf(app).peekNextStartedActivity() != null }
        // an expired login and another device's login each bring their text to Login
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        assertEquals("账户已过期，请重新登录", login.getStringExtra("extra_tips"))

        // A device reply with code 403 is expected to open Login with the other-device text.
        DeviceManager("teacher-1").authDevice(WSResponse().apply { header = WSResponseHeader().apply { code = 403 } })
        settle()
        assertEquals("你的账号已在其他设备登录", shadowOf(app).nextStartedActivity.getStringExtra("extra_tips"))
    }

    @Test
    fun aPhoneMendedAfterTheCountdownCanAskAgain() {
        val login = startScreen<LoginActivity>()
        login.view(R.id.et_phone).text = "13800000001"
        login.tap(R.id.btn_send)
        await { login.view(R.id.btn_send).text.startsWith("重新获取") }
        // Cutting the phone to 10 digits during the countdown keeps the button disabled after the
        // countdown ends; only a valid 11-digit number enables it again.
        login.view(R.id.et_phone).text = "1380000000"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        assertFalse(login.view(R.id.btn_send).isEnabled)
        login.view(R.id.et_phone).text = "13800000002"
        assertTrue(login.view(R.id.btn_send).isEnabled)
    }
}
