/*
 * Carries out the JSON messages a page sends through the bridge object on the hosting
 * WittyWebView. postMessage parses the text with Gson and posts the result to the view's thread.
 * There dispatch first gives every action to onPost, then switches on its type: quit and face go
 * to the view's WittyJSAction, and link, API, share and copy are handled here. The API reply comes
 * back as script that runs in the same page.
 */
package com.velrito.wittyedu.widget

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.widget.Toast

import com.google.gson.Gson
import com.velrito.wittyedu.manager.other.LinkHandler
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.jsApi

/**
 * The object a page reaches as `window.WittyJSBridge`. The page calls `postMessage(json)` with a
 * JSAction; it is handed to the view's WittyJSAction (onPost for every message, then onQuit or
 * onFace) or carried out here (link, API call, share, copy). Everything runs on the main thread.
 */
class WittyJSBridge(private val webView: WittyWebView) {

    @JavascriptInterface
    fun postMessage(json: String?) {
        // A null json returns before parsing. Malformed JSON is logged and dropped. A parse that
        // yields null, as Gson does for empty input, also returns, so dispatch never gets a null
        // action.
        val action = try {
            Gson().fromJson(json ?: return, JSAction::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } ?: return
        // @JavascriptInterface methods are called off the UI thread, so the action is posted to
        // the view before it touches the view, its context or any UI.
        webView.post { dispatch(action) }
    }

    private fun dispatch(action: JSAction) {
        val context = webView.context
        // onPost runs before the type switch. Quit and face messages therefore reach the listener
        // twice: once here and once in their own callback.
        webView.wittyJSAction?.onPost(action)
        when (action.action) {
            JSActionType.QUIT -> webView.wittyJSAction?.onQuit(action)
            JSActionType.FACE -> webView.wittyJSAction?.onFace(action)
            // A missing or empty link does nothing.
            JSActionType.LINK -> action.link?.takeIf { it.isNotEmpty() }?.let {
                LinkHandler.handleSchema(context, it)
            }
            // The script the helper returns is posted to the view before evaluateJavascript runs
            // it. A null result runs nothing.
            JSActionType.API -> ApiHelper.INSTANCE.jsApi(action) { js ->
                if (js != null) webView.post { webView.evaluateJavascript(js, null) }
            }
            JSActionType.SHARE -> {
                // Content is used before link. With neither, the share is skipped.
                // FLAG_ACTIVITY_NEW_TASK lets the chooser start even when the view's context is
                // not an Activity.
                val text = action.content ?: action.link ?: return
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                val chooser = Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(chooser)
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
            JSActionType.COPY -> {
                // Copy needs content. It puts the text on the clipboard as a plain-text clip and
                // shows a short toast.
                val text = action.content ?: return
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("text", text))
                Toast.makeText(context, "已复制", Toast.LENGTH_SHORT).show()
            }
        }
    }

    companion object {
        const val NAME = "WittyJSBridge"
    }
}
