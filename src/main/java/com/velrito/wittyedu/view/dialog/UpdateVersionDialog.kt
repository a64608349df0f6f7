/*
 * Presets CustomDialog for a new-version notice: left-aligned notice text, a confirm button that
 * opens the notice link with ACTION_VIEW, and a cancel button that only closes. Every dismissal
 * clears updateDialogShowing on the application.
 */
package com.velrito.wittyedu.view.dialog

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.Gravity

import com.velrito.wittyedu.WittyEduApplication
import com.velrito.wittyedu.net.http.response.UpdateNotice

/**
 * New-version notice: shows the notice text and opens its download link. Closing it lets a later
 * check show it again.
 */
class UpdateVersionDialog(private val activity: Activity, private val notice: UpdateNotice) : CustomDialog(activity) {

    init {
        setTitle("发现新版本")
        setMessage(notice.content ?: "", Gravity.START)
        setConfirmListener("立即更新") {
            // A null or empty link makes confirm just close the dialog. If no app can open the
            // link, the exception is printed and the dialog still closes, because autoDismiss
            // defaults to true.
            notice.link?.takeIf { it.isNotEmpty() }?.let { link ->
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        setCancelListener("以后再说")
        // Runs whichever way the dialog closes. If the application is not a WittyEduApplication,
        // the cast yields null and nothing is cleared.
        setOnDismissListener {
            (activity.application as? WittyEduApplication)?.updateDialogShowing = false
        }
    }
}
