/*
 * Dialog callback that denies the pending WebView permission request, whichever dialog triggered
 * it.
 */
package com.velrito.wittyedu.view.common

import android.app.Dialog
import android.webkit.PermissionRequest

class DenyPermissionRequest(private val request: PermissionRequest) : (Dialog) -> Unit {

    override fun invoke(dialog: Dialog) {
        request.deny()
    }
}
