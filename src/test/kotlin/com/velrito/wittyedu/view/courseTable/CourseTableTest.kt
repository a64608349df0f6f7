/*
 * Exercises the course-table home tab and the lesson screens it starts, under Robolectric and
 * against the stub ApiServer. home() starts MainActivity into main. table(), pager() and page()
 * then reach the table fragment, its three-page ViewPager and one page's fragment through the
 * fragment managers, so they need home() first. row() lays a RecyclerView out at a fixed size so
 * rows have holders without a window. started() and startedForResult() drain Robolectric's record
 * of started activities until one of the wanted class appears, and launch() starts that screen
 * with the same intent. Several tests stand in for outside results: the picture picker's callback,
 * the camera's result and the device test's OK.
 */
package com.velrito.wittyedu.view.courseTable

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.setTimetable
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.common.CameraActivity
import com.velrito.wittyedu.view.common.PublishMomentActivity
import com.velrito.wittyedu.view.courseTable.adapter.PrepareImageAddAdapter
import com.velrito.wittyedu.view.courseTable.adapter.PrepareTextAddAdapter
import com.velrito.wittyedu.view.courseTable.adapter.WaitCourseAdapter
import com.velrito.wittyedu.view.courseTable.fragment.AlreadyCourseFragment
import com.velrito.wittyedu.view.courseTable.fragment.MyCoursePlanFragment
import com.velrito.wittyedu.view.courseTable.fragment.WaitCourseFragment
import com.velrito.wittyedu.view.room.ClassRoomActivity
import com.velrito.wittyedu.view.test.DeviceTestActivity
import com.velrito.wittyedu.widget.NavigationBar
import com.velrito.wittyedu.widget.SlideButton
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class CourseTableTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by home(); every helper that reaches the table reads it, so calling them before home()
     * throws.
     */
    private lateinit var main: MainActivity

    /**
     * Runs the tasks already due on the main looper, letting posted work such as fragment
     * transactions finish.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The app's main screen on its first tab, the course table (signed in before). */
    private fun home() {
        // The type comes from main, so startScreen is asked for a MainActivity.
        main = startScreen()
        idle()
    }

    /**
     * The primary navigation fragment is the nav host's current destination; the cast fails if
     * another tab is showing.
     */
    private fun table() = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
            .childFragmentManager.primaryNavigationFragment as CourseTableFragment

    private fun pager() = table().requireView().findViewById<ViewPager>(R.id.viewpager)

    /**
     * single() throws when the table holds none or several fragments of T, so each page type must
     * appear once.
     */
    private inline fun <reified T : Fragment> page(): T = table().childFragmentManager.fragments.filterIsInstance<T>().single()

    private fun <T : View> Fragment.view(id: Int): T = requireView().findViewById(id)

    private fun RecyclerView.row(position: Int): View {
        // Measures 1080 px wide and up to 8000 px tall, then lays out at the measured height, so
        // rows get view holders without being attached to a window; a position outside that height
        // has no holder and the !! throws.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        layout(0, 0, 1080, measuredHeight)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The next activity started for [cls], skipping others. */
    private fun started(cls: Class<out Activity>): Intent {
        var found: Intent? = null
        // Each await pass pulls intents until one matches or none are left; intents of other
        // classes are dropped for good, so a later call cannot find them again.
        await {
            generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }?.also { found = it } != null
        }
        return found!!
    }

    private fun startedForResult(cls: Class<out Activity>): Intent {
        var found: Intent? = null
        // The same drain over activities started for a result; the returned intent can be handed
        // to receiveResult to answer that request.
        await {
            generateSequence { shadowOf(app).nextStartedActivityForResult?.intent }.firstOrNull { it.component?.className == cls.name }?.also { found = it } != null
        }
        return found!!
    }

    /**
     * Starting the screen with the recorded intent gives it the extras the app put there.
     */
    private inline fun <reified T : Activity> launch(): T = startScreen(started(T::class.java))

    /** A screen to start others from. */
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun theTableSwitchesPageOnceOnAPostedEventAndRefreshesOnReTap() {
        signIn()
        home()
        // Page 1 holds finished lessons and page 2 the timetable, as the tests below use them.
        assertEquals(3, pager().adapter!!.count)

        // a link or the end of a class asks for the finished lessons
        EventBus.getDefault().postSticky(Event(MainActivity.EVENT_GO_TO_COURSE_TABLE, 1))
        idle()
        // The sticky event moves the pager to the index it carries and is then removed, so it acts
        // only once.
        assertEquals(1, pager().currentItem)
        assertNull(EventBus.getDefault().getStickyEvent(Event::class.java))

        val refresh = page<AlreadyCourseFragment>().view<SwipeRefreshLayout>(R.id.refresh_layout)
        // Waiting for the first load to end makes the next assertion show that the re-tap itself
        // started a refresh.
        await { !refresh.isRefreshing }
        main.findViewById<NavigationBar>(R.id.nav_bar).getChildAt(0).performClick()
        assertTrue(refresh.isRefreshing)
    }

    @Test
    fun aLessonInItsJoinWindowLeadsThroughTheDeviceTestIntoTheRoomAndAnyLessonCanBePrepared() {
        signIn()
        home()
        val waiting = page<WaitCourseFragment>()
        val list = waiting.view<RecyclerView>(R.id.recyclerView)
        await { (list.adapter as WaitCourseAdapter).data.size == 2 } // lesson-1 (in 5 minutes), lesson-2 (tomorrow)
        val enter = waiting.view<View>(R.id.floatButton)
        // The floating enter button shows for the lesson in its join window and carries that
        // lesson as its tag.
        assertEquals(View.VISIBLE, enter.visibility)
        assertEquals("lesson-1", (enter.tag as LessonModel).id)

        // Position 2 must exist while the data holds two lessons, so the adapter shows at least
        // one row besides them; that row's enter button opens PrepareLessonActivity.
        list.row(2).findViewById<View>(R.id.tvEnter).performClick()
        val prepare = launch<PrepareLessonActivity>()
        assertEquals("第4课 讲故事", prepare.findViewById<TextView>(R.id.tv_course).text)

        // With camera and microphone granted, the enter button asks for the device test, and an OK
        // result fed back to main leads to ClassRoomActivity.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        enter.performClick()
        shadowOf(main).receiveResult(startedForResult(DeviceTestActivity::class.java), Activity.RESULT_OK, null)
        started(ClassRoomActivity::class.java)
    }

    @Test
    fun aPublishedReviewUpdatesItsFinishedRow() {
        signIn()
        home()
        // Idle lets the pager create page 1 before page() looks it up.
        pager().currentItem = 1
        idle()
        val list = page<AlreadyCourseFragment>().view<RecyclerView>(R.id.recyclerView)
        await { list.adapter!!.itemCount > 0 && !page<AlreadyCourseFragment>().view<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        // The first finished lesson starts unreviewed; the test ends by checking the same row
        // after publishing.
        assertEquals("待点评", list.row(0).findViewById<TextView>(R.id.tv_status).text)

        list.row(0).findViewById<View>(R.id.btn_reviews).performClick()
        val reviews = launch<ReviewsLessonActivity>()
        // Choosing the first option and publishing asks for a camera recording.
        reviews.findViewById<RecyclerView>(R.id.recyclerView).row(0).findViewById<View>(R.id.iv_radio).performClick()
        reviews.findViewById<View>(R.id.btn_publish).performClick()

        // the review is recorded for at least 30 s
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val cameraIntent = startedForResult(CameraActivity::class.java)
        // The camera is built from the very intent the app sent, so its result can be returned
        // against that request.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, cameraIntent).setup().get()
        idle()
        val record = camera.findViewById<View>(R.id.btn_record)
        record.performClick()
        // Advancing the main looper clock 31 s passes the 30 s minimum before the second click
        // stops recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        record.performClick()
        idle()
        val result = shadowOf(camera).resultIntent
        // The camera hands back the path of a non-empty file.
        assertTrue(File(result.getStringExtra(CameraActivity.RESULT_EXTRA_PATH)!!).length() > 0)
        shadowOf(reviews).receiveResult(cameraIntent, shadowOf(camera).resultCode, result)

        // The returned video leads to PublishMomentActivity; once it publishes, the reviews screen
        // finishes and the finished row shows the reviewed status.
        launch<PublishMomentActivity>().findViewById<View>(R.id.btn_publish).performClick()
        await { reviews.isFinishing }
        assertEquals("已点评", list.row(0).findViewById<TextView>(R.id.tv_status).text)
    }

    @Test
    fun aReviewWhoseVideoIsGoneEndsItsLoadingWithAMessage() {
        signIn()
        // A path with no file behind it, passed straight to the publish screen's launch helper.
        PublishMomentActivity.launchForPublishReviews(host(), lesson("lesson-3"), NetMediaModel(), "/nowhere/review.mp4")
        val publish = launch<PublishMomentActivity>()
        publish.findViewById<View>(R.id.btn_publish).performClick()
        // The publish ends with the missing-file toast, the loading dialog closed and the screen
        // still open.
        await { ShadowToast.getTextOfLatestToast() == "文件不存在" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(publish.isFinishing)
    }

    @Test
    fun coursewareSavedIsListedOnTheLesson() {
        signIn()
        // Any non-empty file serves as the picked image.
        val image = File(app.cacheDir, "board.png").apply { writeBytes(ByteArray(2048) { 3 }) }
        PrepareLessonActivity.launch(host(), lesson("lesson-2"))
        val prepare = launch<PrepareLessonActivity>()
        // The empty-courseware hint shows until material is saved; the wait holds until the lesson
        // description has loaded.
        assertEquals(View.VISIBLE, prepare.findViewById<View>(R.id.tv_ware_empty).visibility)
        await { prepare.findViewById<TextView>(R.id.tv_desc).text.toString() == "听故事、复述故事，学会按顺序讲清一件事" }

        prepare.findViewById<View>(R.id.btn_add).performClick()
        val add = launch<AddLessonMaterialActivity>()
        await { !add.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        // a picture from the gallery and a note
        add.findViewById<RecyclerView>(R.id.image_list_add).row(0).performClick()
        // The add cell's click opens the picker; calling its static listener stands in for the
        // picker's result, handing the file back by realPath.
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { realPath = image.path }))
        add.findViewById<EditText>(R.id.edit_text).setText("读一读")
        add.findViewById<View>(R.id.tv_text_ok).performClick()
        // Saving asks for confirmation in a dialog, and the screen finishes only after confirm.
        add.findViewById<View>(R.id.btn_save).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()

        await { add.isFinishing }
        // Back on the lesson screen, one image and the note are listed and the empty hint is gone.
        assertEquals(1, prepare.findViewById<RecyclerView>(R.id.image_list).adapter!!.itemCount)
        assertEquals("读一读", prepare.findViewById<TextView>(R.id.tv_texts).text.toString())
        assertEquals(View.GONE, prepare.findViewById<View>(R.id.tv_ware_empty).visibility)
    }

    @Test
    fun materialPickedAndTextsAddedSurviveARotation() {
        signIn()
        val image = File(app.cacheDir, "board.png").apply { writeBytes(ByteArray(2048) { 3 }) }
        AddLessonMaterialActivity.launch(host(), lesson("lesson-2"))
        // Built directly rather than through launch() so the controller is kept for recreate(); it
        // is also added to screens.
        val screen = Robolectric.buildActivity(AddLessonMaterialActivity::class.java, started(AddLessonMaterialActivity::class.java)).setup().also { screens += it }
        var add = screen.get()
        await { !add.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        add.findViewById<RecyclerView>(R.id.image_list_add).row(0).performClick()
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { realPath = image.path }))
        add.findViewById<EditText>(R.id.edit_text).setText("读一读")
        add.findViewById<View>(R.id.tv_text_ok).performClick()

        // recreate() destroys the activity and makes a new one as a configuration change does, so
        // add must be read again.
        add = screen.recreate().get()
        await { !add.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing } // the lesson is fetched again
        // The picked path is kept ahead of the trailing "placeholder" entry, and the added note
        // survives as well.
        assertEquals(listOf(image.path, "placeholder"), (add.findViewById<RecyclerView>(R.id.image_list_add).adapter as PrepareImageAddAdapter).items)
        assertEquals(listOf("读一读"), (add.findViewById<RecyclerView>(R.id.text_list_add).adapter as PrepareTextAddAdapter).items)
    }

    private fun plan(): MyCoursePlanFragment {
        // Page 2 is the timetable; idle lets the pager create it before page() finds it.
        pager().currentItem = 2
        idle()
        return page()
    }

    /**
     * The row position is taken as the hour of day, which aBookedHourCannotBeCleared relies on
     * when it clicks the booked hour.
     */
    private fun MyCoursePlanFragment.hour(hour: Int) = view<RecyclerView>(R.id.timeRecyclerView).row(hour)

    @Test
    fun aSavedTimetableIsWhatTheNextLoadReturns() {
        signIn()
        home()
        plan().run {
            // Hours 9 and 10 are picked and saved.
            hour(9).performClick()
            hour(10).performClick()
            view<View>(R.id.btn_save).performClick()
        }
        await { ShadowToast.getTextOfLatestToast() == "保存成功" }

        // Signing in and starting the home screen again gives a fresh table, whose selection comes
        // from the next load.
        signIn()
        home()
        plan().run {
            assertTrue(hour(9).findViewById<View>(R.id.wtvTime).isSelected)
            assertTrue(hour(10).findViewById<View>(R.id.wtvTime).isSelected)
            // Hour 11 was never picked and stays clear.
            assertFalse(hour(11).findViewById<View>(R.id.wtvTime).isSelected)
        }
    }

    @Test
    fun theRepeatSwitchIsSavedAsShownAndAFailedSaveKeepsTheHours() {
        signIn()
        home()
        val plan = plan()
        val slide = plan.view<SlideButton>(R.id.slide_repeat)
        fun toggle() {
            // The switch reacts to a raw ACTION_UP touch rather than a click, then asks for
            // confirmation.
            slide.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        }
        // Reads the autoRepeat flag the server stored in the first account's timetable.
        fun savedRepeat() = ApiServer.data.getAsJsonArray("accounts")[0].asJsonObject["teacherInfo"].asJsonObject["timetable"].asJsonObject["autoRepeat"].asBoolean
        toggle()
        // Switching on, then off, must store true, then false.
        await { slide.isChecked }
        assertTrue(savedRepeat())
        toggle()
        await { !slide.isChecked }
        assertFalse(savedRepeat())

        // Hour 9 is picked but not saved; with the server stopped, the next switch save fails.
        plan.hour(9).performClick()
        ApiServer.stop()
        toggle()
        await { ShadowToast.getTextOfLatestToast() == "保存失败" }
        repeat(2) { plan.view<View>(R.id.check_night).performClick() } // the screen drawn again from the timetable
        // After the failed save the switch is back off, while the unsaved hour 9 is still
        // selected.
        assertFalse(slide.isChecked)
        assertTrue(plan.hour(9).findViewById<View>(R.id.wtvTime).isSelected)
    }

    @Test
    fun aBookedHourCannotBeCleared() {
        signIn()
        // tomorrow's hour of lesson-2 is in the timetable
        val start = lesson("lesson-2").appointment!!.startTime
        // The hour of day in the device's time zone; for a start at 14:30 it is 14.
        val booked = Calendar.getInstance().apply { timeInMillis = start }.get(Calendar.HOUR_OF_DAY)
        var saved = false
        // The timetable is written through accountManager before the screen starts, with one
        // element for that day holding only the booked hour; the callback's flag lets the await
        // end once the save returns ok.
        accountManager.setTimetable(scope, Timetable().apply {
            element.add(Timetable.Element().apply { date = start; piece.add(booked) })
        }) { ok, _ -> saved = ok }
        await { saved }
        home()

        val plan = plan() // shown: its booked hours load
        // The latest dialog here is the one shown while the booked hours load, and the click is
        // made only once it is gone.
        val loading = ShadowDialog.getLatestDialog()
        await { !loading.isShowing }
        // Clicking the booked hour leaves it selected and shows the refusal toast.
        plan.hour(booked).performClick()
        assertEquals("该日期已被预约，无法取消！", ShadowToast.getTextOfLatestToast())
        assertTrue(plan.hour(booked).findViewById<View>(R.id.wtvTime).isSelected)
    }
}
