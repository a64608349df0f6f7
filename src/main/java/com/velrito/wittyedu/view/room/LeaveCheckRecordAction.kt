/*
 * Shows a second warning that no video was recorded in this lesson. Confirming calls
 * leaveInternal(false).
 */
package com.velrito.wittyedu.view.room

internal class LeaveCheckRecordAction(private val activity: ClassRoomActivity) : () -> Unit {

    override fun invoke() {
        activity.showAlert(
            "再次提示",
            "本堂课未录制任何视频，将被视为课堂事故，是否确认下课？",
            { activity.leaveInternal(false) }
        )
    }

}
