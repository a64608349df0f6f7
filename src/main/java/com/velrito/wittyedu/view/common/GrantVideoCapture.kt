/*
 * Dialog callback that grants a pending WebView permission request for video capture only, so
 * other requested resources are left out of the grant.
 */
package com.velrito.wittyedu.view.common

import android.app.Dialog
import android.webkit.PermissionRequest

class GrantVideoCapture(private val request: PermissionRequest) : (Dialog) -> Unit {


    override fun invoke(dialog: Dialog) {
        request.grant(
            arrayOf(
                PermissionRequest.RESOURCE_VIDEO_CAPTURE
            )
        )
    }
}
