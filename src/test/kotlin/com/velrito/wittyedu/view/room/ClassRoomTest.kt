/*
 * Drives the teacher's live classroom screen against JanusServer, with JanusPeer clients acting as
 * the student's and family members' apps in the room. enter builds a ClassRoomVM for lesson-1 and
 * stores it in RoomHelper, only then builds ClassRoomActivity, and waits until the waiting hint
 * shows; studentJoins adds the student's text and video feeds, and start begins the class. Tests
 * tap the screen's buttons, pickers and popup, then check the views, the view model, the lesson
 * status and the sync messages the student's peer receives. Timers are moved by writing earlier
 * start times or totals into the teacher's MMKV store rather than by waiting.
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.media.AudioManager
import android.view.View
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.tencent.mmkv.MMKV
import com.velrito.webrtc_extension.CameraXCapture
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.view.common.fragment.PreviewPictureFragment
import com.velrito.wittyedu.view.dialog.Beauty2Picker
import com.velrito.wittyedu.view.room.vm.ClassRoomVM
import com.velrito.wittyedu.view.room.vm.RoomHelper
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubjanus.JanusPeer
import stubjanus.JanusServer

@RunWith(RobolectricTestRunner::class)
class ClassRoomTest : RoomTest() {

    private companion object {
        // lesson-1 of the stand-in's data: room 1234, teacher-1 (13800000001) teaches child-1 (13900000001)
        const val ROOM = 1234L
        const val TEACHER_FEED = 13800000001L
        const val CHILD_FEED = 13900000001L
        const val TEXT = "春眠不觉晓，处处闻啼鸟。"
    }

    private lateinit var vm: ClassRoomVM
    private lateinit var activity: ClassRoomActivity
    /**
     * Holds what joinText returned; sendSync takes it back so the student's messages go out
     * through that same text-room join.
     */
    private var studentText = 0L

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    private fun click(id: Int) {
        view<View>(id).performClick()
    }

    /**
     * The view model's saved times live under keys prefixed ClassRoomVM/lesson-1/ in this store,
     * so tests write there to move a timer forward.
     */
    private fun store() = MMKV.mmkvWithID("teacher-1")

    /**
     * The teacher enters lesson-1 as WaitCourseFragment does, and waits until their video is published.
     */
    private fun enter() {
        signIn()
        vm = ClassRoomVM(lesson("lesson-1"))
        // Members must be loaded and the view model placed in RoomHelper before the build, since
        // the activity is built without any intent naming a lesson.
        await { vm.members.isNotEmpty() }
        RoomHelper.INSTANCE.classRoomVM = vm
        activity = track(Robolectric.buildActivity(ClassRoomActivity::class.java)).setup().get()
        val hint = view<TextView>(R.id.hint)
        await { hint.visibility == View.VISIBLE && hint.text == "学生还未进入课堂，请稍等…" }
    }

    /**
     * The student's app joins: the sync text room, then the video room with its camera.
     */
    private fun studentJoins(): JanusPeer {
        val student = peer()
        studentText = student.joinText(ROOM, "child-1")
        student.publish(ROOM, CHILD_FEED, "child-1")
        // The hint hiding shows the activity picked up the student's video feed.
        await { view<View>(R.id.hint).visibility == View.GONE }
        return student
    }

    private fun start(student: JanusPeer) {
        click(R.id.btn_start)
        await { vm.isStarted && view<View>(R.id.btn_pause).visibility == View.VISIBLE }
        // The student's peer must have received the matching sync message for the start.
        assertNotNull(student.sync(7, 0))
    }

    private fun RecyclerView.holder(position: Int): RecyclerView.ViewHolder {
        // A dialog's list can have items but no laid-out rows; when the holder is still missing,
        // the list is measured exactly 1080 wide and at most 1080 high and laid out at that size,
        // so rows within that height get holders.
        await { findViewHolderForAdapterPosition(position) != null || (adapter?.itemCount ?: 0) > 0 }
        if (findViewHolderForAdapterPosition(position) == null) {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.AT_MOST))
            layout(0, 0, 1080, measuredHeight)
        }
        return findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun enteringPublishesTheTeacherAndShowsTheStudent() {
        enter()
        val student = studentJoins()
        // the student's app sees the teacher's video
        val offer = student.subscribe(ROOM, TEACHER_FEED)
        // The subscribe answer is attached to the teacher's feed and carries a jsep offer, so the
        // teacher's video is being published.
        assertEquals("attached", offer.get("videoroom").asString)
        assertNotNull(offer.getAsJsonObject("jsep"))
        assertEquals(View.VISIBLE, view<View>(R.id.btn_start).visibility)

        // the student large, the teacher small; a tap on the small window swaps them
        val large = view<FrameLayout>(R.id.large_renderer)
        val small = view<FrameLayout>(R.id.small_renderer)
        // Before the tap the student's remote video fills the large frame and the teacher's local
        // one the small frame; assertSame checks the same views moved rather than new ones being
        // made.
        val remote = large.getChildAt(0)
        val local = small.getChildAt(0)
        assertNotNull(remote)
        assertNotNull(local)
        click(R.id.small_renderer)
        assertSame(local, large.getChildAt(0))
        assertSame(remote, small.getChildAt(0))
    }

    @Test
    fun startPauseAndEndReachTheServerAndTheStudent() {
        enter()
        val student = studentJoins()
        start(student)
        assertEquals(LessonModel.Status.RUNNING, lesson("lesson-1").status)
        // While class runs, the view model reports this lesson as the current one.
        assertEquals(vm.lesson.id, ClassRoomVM.getCurrentLesson()?.id)
        // the clock shows once started and is written by the room's timer on its next tick
        await { view<TextView>(R.id.room_timer).let { it.visibility == View.VISIBLE && it.text.endsWith("秒") } }

        click(R.id.btn_pause)
        assertEquals(View.VISIBLE, view<View>(R.id.rest_layout).visibility)
        assertNotNull(student.sync(6, 1))
        // the class goes on by itself when the pause budget is used up
        store().encode("ClassRoomVM/lesson-1/pause_start_time", System.currentTimeMillis() - 600_000L)
        await { view<View>(R.id.rest_layout).visibility == View.GONE }
        assertNotNull(student.sync(6, 3))

        click(R.id.btn_stop)
        // With no recording made, ending early asks for these three confirmations in this order.
        confirmDialog("未到下课时间，是否确认退出课堂？")
        confirmDialog("本堂课未录制任何视频，是否确认下课？")
        confirmDialog("本堂课未录制任何视频，将被视为课堂事故，是否确认下课？")
        await { activity.isFinishing }
        assertNotNull(student.sync(8, 0))
        // Ending completes the lesson on the server and clears the current lesson.
        assertEquals(LessonModel.Status.COMPLETED, lesson("lesson-1").status)
        assertNull(ClassRoomVM.getCurrentLesson())
    }

    @Test
    fun aPauseIsRefusedPastItsBudgetAndTapsTooCloseAreRefused() {
        enter()
        val student = studentJoins()
        start(student)
        // With 600,000 ms already recorded as paused, the next pause is refused.
        store().encode("ClassRoomVM/lesson-1/pause_total_time", 600_000L)

        click(R.id.btn_pause)
        assertEquals("超过本堂课暂停时间限制无法暂停", lastRoomToast())
        assertEquals(View.GONE, view<View>(R.id.rest_layout).visibility)
        // pause and record share the 3 s interval
        click(R.id.btn_record)
        assertEquals("操作太频繁啦~", lastRoomToast())
        // The record tap right after is refused by the shared interval even though the pause
        // itself was refused.
        assertEquals(false, vm.isRecording)
    }

    @Test
    fun pauseAndRecordWaitForTheStart() {
        enter()
        var refused: String? = null
        // The refusal reaches the callback before the call returns, as the assertion right after
        // shows.
        vm.pause { refused = it }
        assertEquals("还未开始上课不能暂停时间，稍后再试!", refused)
        vm.startRecording { refused = it }
        assertEquals("还未开始上课不能录制，稍后再试!", refused)
    }

    @Test
    fun recordingRunsOnTheStudentsDeviceUntilItsLimit() {
        enter()
        val student = studentJoins()
        start(student)

        click(R.id.btn_record)
        assertEquals("停止", view<TextView>(R.id.btn_record).text.toString())
        assertEquals(View.VISIBLE, view<View>(R.id.record_timer).visibility)
        assertNotNull(student.sync(4, 1))
        // recordCount is 1 after the first recording starts.
        assertEquals(1, vm.recordCount)

        // the student's app reports the recording uploaded
        student.sendSync(studentText, ROOM, "teacher-1", 4, 4)
        await { view<TextView>(R.id.record_hint).text == "(1/1)录制视频上传成功" }
        // With one recording started and one reported uploaded, the hint shows (1/1).
        assertEquals(1, vm.recordSuccessCount)

        // five minutes on, the recording stops by itself
        store().encode("ClassRoomVM/lesson-1/record_start_time", System.currentTimeMillis() - 300_000L)
        await { view<TextView>(R.id.btn_record).text == "录制" }
        assertEquals(View.GONE, view<View>(R.id.record_timer).visibility)
        assertNotNull(student.sync(4, 3))

        // with a recording, ending the class offers to publish the homework
        click(R.id.btn_stop)
        confirmDialog("未到下课时间，是否确认退出课堂？")
        // With a recording made, the second confirmation differs from the no-recording path and no
        // third one follows.
        confirmDialog("是否确认下课？")
        val publish = "课堂结束啦，快去选择一条视频发布作业吧！"
        await { ShadowDialog.getLatestDialog()?.findViewById<TextView>(R.id.tv_message)?.text?.toString() == publish }
        assertNotNull(student.sync(8, 0))
        confirmDialog(publish)
        assertTrue(activity.isFinishing)
        // removeStickyEvent both checks the course-table event carrying 1 and clears it, so it
        // does not leak into other tests.
        assertEquals(Event("event_go_to_course_table", 1), EventBus.getDefault().removeStickyEvent(Event::class.java))
    }

    @Test
    fun coursewareChoicesReachTheStudent() {
        enter()
        val student = studentJoins()
        var ready: Boolean? = null
        // The courseware download must report success before the pickers are used.
        vm.downloadWare { ok, _ -> ready = ok }
        await { ready != null }
        assertEquals(true, ready)

        // a text: shown on a tap, hidden when the sheet closes
        click(R.id.btn_text)
        val texts = ShadowDialog.getLatestDialog() as RoomTextPicker
        val row = texts.findViewById<RecyclerView>(R.id.picker_list)!!.holder(0).itemView
        // Rows are numbered from 1, so the first text shows as 1、 followed by the text.
        assertEquals("1、$TEXT", row.findViewById<TextView>(R.id.text).text.toString())
        row.performClick()
        assertEquals(TEXT, student.sync(1, 1)?.get("value")?.asString)
        texts.dismiss()
        // Idling the main looper runs the dismiss handling, which sends the hide sync checked
        // next.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(TEXT, student.sync(1, 3)?.get("value")?.asString)

        // an image: shown over the videos, then closed
        click(R.id.btn_image)
        val images = ShadowDialog.getLatestDialog() as RoomImagePicker
        images.findViewById<RecyclerView>(R.id.picker_list)!!.holder(0).itemView.findViewById<View>(R.id.image).performClick()
        assertEquals("ware-2", student.sync(2, 1)?.get("value")?.asString)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Picking an image puts a PreviewPictureFragment in ware_container, shows the close
        // button, hides ware_layout and shows the second small renderer.
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.ware_container) is PreviewPictureFragment)
        assertEquals(View.VISIBLE, view<View>(R.id.btn_close).visibility)
        assertEquals(View.GONE, view<View>(R.id.ware_layout).visibility)
        assertEquals(View.VISIBLE, view<View>(R.id.small_renderer2).visibility)

        click(R.id.btn_close)
        assertEquals("ware-2", student.sync(2, 3)?.get("value")?.asString)
        assertEquals(View.VISIBLE, view<View>(R.id.ware_layout).visibility)
        // Closing restores the layout and sends the student the close sync for the same image.
        assertEquals(View.GONE, view<View>(R.id.small_renderer2).visibility)

        // no video among the courseware
        click(R.id.btn_video)
        assertEquals("没有视频课件", lastRoomToast())
    }

    @Test
    fun familyMembersWatchingAreListed() {
        enter()
        studentJoins()
        // the child's family member (user 13900000001) watches without publishing
        val mother = peer()
        // The watcher joins under its own feed id, not the child's, and publishes nothing, so only
        // the observer count changes.
        mother.watch(ROOM, 13700000009L, "13900000001")
        await { view<View>(R.id.observer_layout).visibility == View.VISIBLE }
        assertEquals("1人", view<TextView>(R.id.observer_count).text.toString())
        // Closing the peer drops the count back to 0 and hides the layout.
        mother.close()
        await { view<View>(R.id.observer_layout).visibility == View.GONE }
        assertEquals("0人", view<TextView>(R.id.observer_count).text.toString())
    }

    @Test
    fun theToolsSwitchCameraBeautySpeakerAndMicrophones() {
        enter()
        studentJoins()
        click(R.id.btn_tools)
        // The tools open in a popup window, whose content view holds the buttons.
        val tools = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView
        val capturer = activity.engine.publisher.videoCapturer as CameraXCapture

        tools.findViewById<View>(R.id.btn_switch).performClick()
        // One tap switches away from the front camera.
        assertEquals(false, capturer.isFrontCamera)

        tools.findViewById<View>(R.id.btn_earpiece).performClick()
        assertTrue(tools.findViewById<View>(R.id.btn_earpiece).isSelected)
        val audio = RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Selecting the earpiece turns the speakerphone off on the system AudioManager.
        assertEquals(false, audio.isSpeakerphoneOn)

        tools.findViewById<View>(R.id.btn_teacher_mic).performClick()
        assertTrue(tools.findViewById<View>(R.id.btn_teacher_mic).isSelected)
        // The teacher mic toggle stops the publisher's audio, and the student mic toggle stops the
        // subscriber's.
        assertEquals(false, activity.engine.publisher.audioEnabled)
        tools.findViewById<View>(R.id.btn_student_mic).performClick()
        assertTrue(tools.findViewById<View>(R.id.btn_student_mic).isSelected)
        assertEquals(false, activity.engine.subscriber.audioEnabled)

        // tab 0 of the beauty sheet smooths the skin
        tools.findViewById<View>(R.id.btn_beauty).performClick()
        val beauty = ShadowDialog.getLatestDialog() as Beauty2Picker
        val seekBar = beauty.findViewById<SeekBar>(R.id.seek_bar)!!
        // The listener is called directly with fromUser true, as a drag would; progress 60 sets
        // bufferingLevel to 0.6.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 60, true)
        assertEquals(0.6f, capturer.bufferingLevel, 0.001f)
    }

    @Test
    fun networkHintsFollowTheStudent() {
        enter()
        val student = studentJoins()
        JanusServer.slowLink(ROOM, CHILD_FEED)
        // A slow link on the child's feed and one on the teacher's own feed each bring their own
        // toast text.
        await { lastRoomToast() == "对方网络不佳" }
        JanusServer.slowLink(ROOM, TEACHER_FEED)
        await { lastRoomToast() == "当前网络不佳" }

        student.close()
        val hint = view<TextView>(R.id.hint)
        // The student's peer closing brings the waiting hint back and hides the start button.
        await { hint.visibility == View.VISIBLE && hint.text == "学生掉线了，请稍等…" }
        assertEquals(View.GONE, view<View>(R.id.btn_start).visibility)
    }
}
