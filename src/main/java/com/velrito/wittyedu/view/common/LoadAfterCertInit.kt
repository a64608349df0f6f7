/*
 * Loads the activity's URL into its WebView only when the given cert-init function invokes the
 * callback it is handed.
 */
package com.velrito.wittyedu.view.common

import android.webkit.WebView

import com.velrito.wittyedu.R

suspend fun WebViewActivity.loadAfterCertInit(initCert: (() -> Unit) -> Unit) {
    initCert {
        findViewById<WebView>(R.id.webview).loadUrl(url)
    }
}
