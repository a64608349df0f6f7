/*
 * Hosts the four-tab main screen, where a NavigationBar drives a NavController. Tapping the tab
 * that is already selected posts a refresh event over EventBus, and the back button must be
 * pressed twice within a second to exit. The tab index comes from saved state first and otherwise
 * from the launch intent, and it is written back when state is saved. The activity is registered
 * with EventBus only from onResume to onPause, so sticky events such as EVENT_GO_TO_COURSE_TABLE
 * arrive when the screen next resumes.
 */
package com.velrito.wittyedu.view

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock

import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.findNavController

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.util.SystemCalendarUtils
import com.velrito.wittyedu.view.room.vm.ClassRoomVM
import com.velrito.wittyedu.widget.NavigationBar

import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseActivity(), NavigationBar.OnNavIndexChangedListener,
        NavigationBar.OnClickNavBarInterceptor {

    private lateinit var navController: NavController
    /**
     * Uptime timestamps of the last two back presses, oldest first; both start at zero.
     */
    private val mHits = arrayOf(0L, 0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        fullscreen(true)

        // Saved state takes priority over the intent extra, so a recreated activity keeps its
        // current tab instead of the launch tab; both fall back to 0.
        var index = 0
        if (savedInstanceState != null) {
            index = savedInstanceState.getInt(EXTRA_NAV_INDEX, 0)
        } else {
            index = intent.getIntExtra(EXTRA_NAV_INDEX, 0)
        }

        navController = findNavController(R.id.nav_host_fragment)
        findViewById<NavigationBar>(R.id.nav_bar).setOnNavIndexChangedListener(this)
        findViewById<NavigationBar>(R.id.nav_bar).setOnClickNavBarInterceptor(this)
        findViewById<NavigationBar>(R.id.nav_bar).index = index
        // post runs the unfinished-lesson check and the calendar cleanup on a later main-thread
        // turn, after onCreate has returned.
        findViewById<NavigationBar>(R.id.nav_bar).post {
            ClassRoomVM.getCurrentLesson()?.let {
                appContext.showUnfinishedLessonDialog(it)
            }

            // Running in lifecycleScope means the cleanup is cancelled if the activity is
            // destroyed.
            lifecycleScope.launch {
                SystemCalendarUtils.removeOldEvent(this@MainActivity)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_NAV_INDEX, findViewById<NavigationBar>(R.id.nav_bar).index)
    }

    /**
     * Returns true only when the tapped index equals the current one, and in that case posts
     * EVENT_REFRESH_FRAGMENT with that tab's fragment name; e.g. tapping 1 while on 1 posts
     * "MessageFragment". An index outside 0..3 still returns true but posts nothing.
     */
    override fun onClickNavBarIntercept(index: Int): Boolean {
        if (findViewById<NavigationBar>(R.id.nav_bar).index == index) {
            val name = when (index) {
                0 -> "CourseTableFragment"
                1 -> "MessageFragment"
                2 -> "CourseFragment"
                3 -> "MeFragment"
                else -> null
            }
            if (!name.isNullOrEmpty()) {
                EventBus.getDefault().post(Event(EVENT_REFRESH_FRAGMENT, name))
            }
            return true
        }
        return false
    }

    override fun onNavIndexChanged(index: Int) {
        when (index) {
            0 -> navController.navigate(R.id.action_to_courseTableFragment)
            1 -> navController.navigate(R.id.action_to_messageFragment)
            2 -> navController.navigate(R.id.action_to_courseFragment)
            3 -> navController.navigate(R.id.action_to_meFragment)
        }
    }


    /**
     * Switches tab by setting the bar's index, then posts the optional event as sticky so that a
     * subscriber registering later still receives it.
     */
    fun clickNav(index: Int, event: Event? = null) {
        findViewById<NavigationBar>(R.id.nav_bar).index = index
        event?.let {
            EventBus.getDefault().postSticky(it)
        }
    }


    /**
     * Shifts the window left, appends the current time, and exits only if the older press falls
     * within 1000 ms. E.g. presses at 5000 and 5600 give [5000, 5600], and since 5000 >= 5600 -
     * 1000 the second press exits; a press at 7000 after one at 5000 shows the toast instead.
     */
    private fun doubleBackExit() {
        System.arraycopy(mHits, 1, mHits, 0, mHits.size - 1)
        mHits[mHits.size - 1] = SystemClock.uptimeMillis()
        if (mHits[0] >= SystemClock.uptimeMillis() - 1000) {
            super.onBackPressed()
        } else {
            toast("再按一次退出口才喵")
        }
    }

    override fun onBackPressed() {
        doubleBackExit()
    }

    override fun onResume() {
        super.onResume()
        // Events posted while the activity is paused are missed unless they are sticky.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }


    /**
     * Being sticky, a course-table request posted before this activity resumes is delivered when
     * it registers.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_GO_TO_COURSE_TABLE -> {
                // Forwards obj1 (0 when null) and obj2 in a new sticky
                // "event_change_course_table_pager" event.
                clickNav(0, Event("event_change_course_table_pager", event.obj1 ?: 0, event.obj2))
                // Removing the event stops it from being redelivered on every later resume.
                EventBus.getDefault().removeStickyEvent(event)
            }
        }
    }

    companion object {
        private const val EXTRA_NAV_INDEX = "extra_nav_index"
        const val EVENT_REFRESH_FRAGMENT = "event_refresh_fragment"
        const val EVENT_GO_TO_COURSE_TABLE = "event_go_to_course_table"
        /**
         * Starts MainActivity on the given tab; onCreate uses this extra only when there is no
         * saved state.
         */
        fun launch(context: Context, index: Int = 0) {
            val intent = Intent(context, MainActivity::class.java)
            intent.putExtra(EXTRA_NAV_INDEX, index)
            context.startActivity(intent)
        }
    }

}
