/*
 * Exercises the message tab and the ways into the app from outside: notice lists and their read
 * state, syncing a pushed appointment into the system calendar, and routing of links and pushes.
 * Calendar is a ContentProvider over an in-memory SQLite database; the calendar test registers it
 * under the calendar authority, so SystemCalendarUtils reads and writes real tables. Helpers open
 * the main screen on the message tab and find its MessageFragment, and send intents through
 * HandlePushActivity after checking that the manifest resolves them there. push first delivers
 * through PushAgent and then handles the activity that delivery started.
 */
package com.velrito.wittyedu.view.msg

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract.AUTHORITY
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonParser
import com.velrito.push.PushAgent
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.common.HandlePushActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.common.util.SystemCalendarUtils
import com.velrito.wittyedu.view.courseTable.ReviewsLessonActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.velrito.wittyedu.view.moment.MomentDetailsActivity
import com.velrito.wittyedu.view.msg.fragment.MessageFragment
import kotlinx.coroutines.runBlocking
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class MessageScreensTest : ServerTest() {

    /** The system calendar: its three tables in an in-memory database. */
    class Calendar : ContentProvider() {
        /**
         * Set in onCreate with SQLiteDatabase.create(null), an in-memory database that lasts only
         * as long as this provider instance.
         */
        private lateinit var db: SQLiteDatabase

        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            // NUMERIC, as the provider's columns: a number then equals the same number given as a text argument
            fun table(name: String, vararg columns: String) =
                db.execSQL("CREATE TABLE $name (_id INTEGER PRIMARY KEY, ${columns.joinToString { "$it NUMERIC DEFAULT 0" }})")
            // Every column defaults to 0, so a column an insert leaves out reads as 0 rather than
            // null.
            table("calendars", Calendars.NAME, Calendars.CALENDAR_DISPLAY_NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE, Calendars.OWNER_ACCOUNT,
                Calendars.CALENDAR_ACCESS_LEVEL, Calendars.VISIBLE, Calendars.SYNC_EVENTS, Calendars.CALENDAR_TIME_ZONE)
            table("events", Events.CALENDAR_ID, Events.TITLE, Events.DTSTART, Events.DTEND, Events.EVENT_TIMEZONE, Events.UID_2445, Events.HAS_ALARM,
                Events.DELETED)
            table("reminders", Reminders.EVENT_ID, Reminders.MINUTES, Reminders.METHOD)
            return true
        }

        /**
         * The first path segment names the table, so a URI ending in /events reads the events
         * table; any further segment, such as a row id, is ignored, and only selection and args
         * filter rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            db.query(uri.pathSegments[0], projection, selection, args, null, null, order)

        /**
         * Returns the URI with the new row id appended, so the first row inserted under /events
         * comes back as /events/1.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[0], null, values))

        /**
         * delete and update return SQLite's count of affected rows, matching rows the same way
         * query does.
         */
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = db.delete(uri.pathSegments[0], selection, args)

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
            db.update(uri.pathSegments[0], values, selection, args)

        override fun getType(uri: Uri): String? = null
    }

    private val app get() = RuntimeEnvironment.getApplication()

    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.items() = (adapter as BaseQuickAdapter<T, *>).data

    /**
     * Waits until the row has a view holder before returning its itemView.
     */
    private fun RecyclerView.row(position: Int): View {
        settle { findViewHolderForAdapterPosition(position) != null }
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The main screen opened on tab 1. */
    private fun messageTab(): MessageFragment {
        // The navigation host swaps fragments in its child manager, so the message fragment is
        // read from there, as the primary navigation fragment, once its view exists.
        MainActivity.launch(startScreen<Activity>(), 1)
        val main = nextScreen<MainActivity>()
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        settle { (host.childFragmentManager.primaryNavigationFragment as? MessageFragment)?.view != null }
        return host.childFragmentManager.primaryNavigationFragment as MessageFragment
    }

    /** What the system does with [intent]: the manifest gives it to HandlePushActivity. */
    private fun handle(intent: Intent): HandlePushActivity {
        // The manifest is checked first because starting the activity by class below would work
        // whether or not the intent filter matches.
        assertEquals(HandlePushActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name)
        // A copy with setClass is started directly; isFinishing right after start shows the screen
        // only forwards and closes.
        return startScreen<HandlePushActivity>(Intent(intent).setClass(app, HandlePushActivity::class.java)).also { assertTrue(it.isFinishing) }
    }

    /** A message pushed to this device and tapped. */
    private fun push(link: String, notice: String? = null): HandlePushActivity {
        // deliver must start an activity; that intent is taken from the shadow application and
        // handled like a tapped notification.
        PushAgent.INSTANCE.deliver(app, link, notice)
        return handle(shadowOf(app).nextStartedActivity)
    }

    /**
     * runBlocking waits for the suspending query, so tests can compare the events directly.
     */
    private fun calendarEvents() = runBlocking { SystemCalendarUtils.queryEvents(app) }

    @Test
    fun aNoticeIsUnreadUntilOpenedAndTheDbKeepsItRead() {
        signIn()
        val tab = messageTab().requireView()
        // the lesson reminders under the tab
        val reminders = tab.findViewById<RecyclerView>(R.id.recyclerView)
        settle { reminders.items<NoticeModel>().isNotEmpty() }
        assertEquals("少儿口才启蒙", reminders.row(0).findViewById<TextView>(R.id.tv_course_name).text)
        // dot_view being visible marks the notice as unread.
        assertEquals(View.VISIBLE, reminders.row(0).findViewById<View>(R.id.dot_view).visibility)

        tab.findViewById<View>(R.id.tv_comment).performClick()
        val list = nextScreen<MessageCommentListActivity>().findViewById<RecyclerView>(R.id.recyclerView)
        settle { list.items<NoticeModel>().isNotEmpty() }
        val dot = list.row(0).findViewById<View>(R.id.dot_view)
        assertEquals(View.VISIBLE, dot.visibility)
        list.row(0).performClick()
        // The dot goes away on the click itself, before the detail screen is checked.
        assertEquals(View.GONE, dot.visibility)
        assertEquals("李老师评论了你的动态", nextScreen<MessageDetailActivity>().findViewById<TextView>(R.id.tv_content).text)
        // The detail screen keeps its text after recreation.
        assertEquals("李老师评论了你的动态", screens.last().recreate().get().findViewById<TextView>(R.id.tv_content).text)

        // the next start shows what the DB holds before the server answers
        ApiServer.stop()
        // The items are read right after start, with the server stopped and no wait, so they can
        // only come from the local database; notice-3 being read there shows the click's read
        // state was stored.
        val cached = startScreen<MessageCommentListActivity>().findViewById<RecyclerView>(R.id.recyclerView).items<NoticeModel>()
        assertEquals(listOf("notice-3"), cached.map { it.id })
        assertTrue(cached.single().isRead)
    }

    @Test
    fun aParentEvaluationOpensThePraisePage() {
        signIn()
        messageTab().requireView().findViewById<View>(R.id.tv_parent_comment).performClick()
        val list = nextScreen<MessageParentCommentListActivity>().findViewById<RecyclerView>(R.id.recyclerView)
        settle { list.items<NoticeModel>().isNotEmpty() }
        assertEquals(listOf("notice-2"), list.items<NoticeModel>().map { it.id })
        list.row(0).performClick()
        // The click marks the notice read in the list and opens a WebViewActivity as the praise
        // page.
        assertTrue(list.items<NoticeModel>().single().isRead)
        assertEquals(WebViewActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun aPushedAppointmentIsInTheCalendarUntilTheSwitchGoesOff() {
        signIn()
        // Registering Calendar under CalendarContract.AUTHORITY routes the app's calendar queries
        // to the in-memory tables; the granted permissions let those calls through.
        Robolectric.setupContentProvider(Calendar::class.java, AUTHORITY)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val switch = messageTab().requireView().findViewById<SwitchCompat>(R.id.slide_sync_system)
        settle()
        // With no appointment synced yet, the switch starts off.
        assertFalse(switch.isChecked)

        val notice = NoticeModel().apply {
            type = NoticeModel.Type.LESSON_APPOINTMENT_CREATE
            // The lesson travels in extra as a JSON tree.
            extra = JsonParser.parseString(lesson("lesson-1").toJson())
        }
        // An empty link with the notice JSON; the switch coming on and being enabled again shows
        // the sync finished, leaving one event titled from the lesson.
        push("", notice.toJson())
        settle { switch.isChecked && switch.isEnabled }
        assertEquals(listOf("少儿口才启蒙第3课 自我介绍"), calendarEvents().map { it.title })

        switch.performClick()
        // Turning the switch off removes the synced events from the calendar.
        settle { !switch.isChecked && switch.isEnabled && calendarEvents().isEmpty() }
    }

    @Test
    fun eachLinkOrderOpensItsScreen() {
        signIn()
        // Each row pairs a link with the activity it must open and, optionally, one extra key with
        // its expected value; rows prefixed push: go through PushAgent, the rest arrive as
        // ACTION_VIEW intents.
        val table = listOf(
            "wittyedu://moment?id=moment-1" to (MomentDetailsActivity::class.java to ("extra_moment_id" to "moment-1")),
            "wittyedu://moment?id=moment-1&commentId=c-1" to (MomentDetailsActivity::class.java to ("extra_open_comment" to true)),
            "wittyedu://moment?id=moment-1&originId=c-1&commentId=c-2" to (MomentDetailsActivity::class.java to ("extra_comment_id" to "c-1")),
            "wittyedu://course?id=course-1" to (WebViewActivity::class.java to null),
            "wittyedu://evaluate" to (WebViewActivity::class.java to null),
            "wittyedu://attestation" to (VerifyActivity::class.java to null),
            "wittyedu://lesson/work?id=lesson-3" to (ReviewsLessonActivity::class.java to ("extra_lesson_id" to "lesson-3")),
            "wittyedu://lesson/appointment?id=group-1" to (MainActivity::class.java to null),
            "push:teacher://moment?id=moment-2" to (MomentDetailsActivity::class.java to ("extra_moment_id" to "moment-2")),
            "push:https://example.org/page" to (WebViewActivity::class.java to ("web_url" to "https://example.org/page")),
        )
        for ((link, expected) in table) {
            // Cleared per row so nextStartedActivity below is what this link opened, not an
            // activity left from an earlier row.
            shadowOf(app).clearNextStartedActivities()
            if (link.startsWith("push:")) push(link.removePrefix("push:"))
            else handle(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            val opened = shadowOf(app).nextStartedActivity
            // The link is the assertion message, so a failure names its row.
            assertEquals(link, expected.first.name, opened.component?.className)
            expected.second?.let { (key, value) -> assertEquals(link, value, opened.extras?.get(key)) }
        }
        // Removes any sticky EventBus events left after the loop so they do not reach later tests.
        EventBus.getDefault().removeAllStickyEvents()
    }
}
