/*
 * A TimerTask that refreshes the classroom's on-screen timers from the room view-model. Each run()
 * moves onto the UI thread before touching views. Pause and recording countdowns end automatically
 * once 1000 ms or less remain; otherwise their labels are updated and shown. The class clock is
 * shown once the lesson has started. These labels are only made visible here and are never hidden.
 */
package com.velrito.wittyedu.view.room

import android.view.View
import android.widget.TextView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.widget.WittyTextView
import java.util.TimerTask

class RoomTimerTask(private val activity: ClassRoomActivity) : TimerTask() {

    override fun run() {
        activity.runOnUiThread {
            // The brace-less if wraps the whole inner if/else. The pause, recording and class
            // checks run independently, so several timers can update in the same tick.
            if (activity.roomVM.isPaused)
            //如果暂停时间已经不超过1000毫秒，则直接设置成恢复
                if (activity.roomVM.remainingPauseTime() <= 1000)
                    activity.resume()
                else {
                    activity.findViewById<TextView>(R.id.rest_timer).text = activity.roomVM.pauseTimeStr()
                    activity.findViewById<TextView>(R.id.rest_timer).visibility = View.VISIBLE
                }
            if (activity.roomVM.isRecording)
            //如果录制时间已经不超过1000毫秒，则直接结束录制
                if (activity.roomVM.remainingRecordTime() <= 1000)
                    activity.stopRecording()
                else {
                    activity.findViewById<WittyTextView>(R.id.record_timer).text = activity.roomVM.recordTimeStr()
                    activity.findViewById<WittyTextView>(R.id.record_timer).visibility = View.VISIBLE
                }
            if (activity.roomVM.isStarted) {
                activity.findViewById<WittyTextView>(R.id.room_timer).text = activity.roomVM.classTimeStr()
                activity.findViewById<WittyTextView>(R.id.room_timer).visibility = View.VISIBLE
            }
        }
    }

}
