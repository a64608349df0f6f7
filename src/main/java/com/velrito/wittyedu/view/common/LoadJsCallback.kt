/*
 * Runs a script reply for a JS action in the activity's WebView by loading it as a javascript:
 * URL.
 */
package com.velrito.wittyedu.view.common

import android.webkit.WebView

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.widget.JSAction

class LoadJsCallback(private val activity: WebViewActivity, private val action: JSAction) : (String?) -> Unit {

    override fun invoke(result: String?) {
        // No reply leaves the page as it is.
        result ?: return
        // Posted to the main queue because WebView methods must be called on the UI thread.
        DispatchQueue.main.post {
            activity.findViewById<WebView>(R.id.webview).loadUrl("javascript:" + result)
        }
    }
}
