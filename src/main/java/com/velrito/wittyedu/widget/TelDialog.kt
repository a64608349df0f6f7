/*
 * Fills a CustomDialog with a title, the given phone number as its message, and call and cancel
 * buttons; the call button opens the dialer with a tel: URI for that number.
 */
package com.velrito.wittyedu.widget

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.velrito.wittyedu.view.dialog.CustomDialog

/**
 * Shows a phone number and opens the dialer with it on confirm.
 */
class TelDialog(context: Context, phone: String) : CustomDialog(context) {

    init {
        setTitle("联系电话")
        setMessage(phone)
        setConfirmListener("呼叫") {
            val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                e.printStackTrace()
            }
        }
        setCancelListener("取消")
    }
}
