/*
 * Handles the outcome of a room permission request: when granted it opens the interview room from
 * the given activity, and when refused it shows a dialog whose confirm button runs the permission
 * check again.
 */
package com.velrito.wittyedu.view.common

import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.room.InterviewRoomActivity

class CheckRoomPermissionsResult(
    private val activity: WebViewActivity,
    private val checkRoomPermissions: () -> Unit
) : (Boolean, Boolean) -> Unit {

    override fun invoke(granted: Boolean, neverAsk: Boolean) {

        if (granted) {
            InterviewRoomActivity.launch(activity)
        } else {
            CustomDialog(activity)
                .setMessage("进入教室需要拍照和录音权限")
                .setConfirmListener("确定") {
                    checkRoomPermissions()
                }.show()
        }

    }
}
