/*
 * Ends the class for the teacher. It clears both video renderer containers, sends synchronizer
 * action 8, and reports the finished lesson with its class time. Without publish, the activity
 * finishes at once. With publish, a dialog offers to review now or later, and both choices finish
 * the activity.
 */
package com.velrito.wittyedu.view.room

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.view.dialog.CustomDialog
import org.greenrobot.eventbus.EventBus

internal class LeaveInternalAction(private val activity: ClassRoomActivity, private val publish: Boolean) : () -> Unit {

    @SuppressLint("CheckResult")
    override fun invoke() {
        activity.findViewById<FrameLayout>(R.id.large_renderer).removeAllViews()
        activity.findViewById<FrameLayout>(R.id.small_renderer).removeAllViews()

        activity.engine.synchronizer.sendAction(8,0)
        activity.reporter.reportLessonFinished(activity.roomVM.classTime())
        if (publish) {
            CustomDialog(activity, false)
                .setTitle("提示")
                .setMessage("课堂结束啦，快去选择一条视频发布作业吧！")
                .setConfirmListener("立刻点评") {
                    // The toast only appears when fewer recordings have uploaded successfully than
                    // were made. The sticky course-table event and finish happen either way.
                    if (activity.roomVM.recordSuccessCount < activity.roomVM.recordCount)
                        activity.showToast("学生端作业未上传完毕，请稍后点评")
                    EventBus.getDefault().postSticky(Event("event_go_to_course_table", 1))
                    activity.finish()
                }.setCancelListener("稍后点评") {
                    activity.finish()
                }.show()
        } else {
            activity.finish()
        }
        // These refresh events are posted straight away, even while the publish dialog is still
        // open, because show() does not wait for a choice.
        EventBus.getDefault().post(Event("event_refresh_waiting"))
        EventBus.getDefault().post(Event("event_refresh_finished"))
    }

}
