/*
 * Hosts a WebView page whose URL comes from the launching intent, with a title bar that follows
 * the page title, a progress bar, and back handling that walks the page history before leaving.
 * onCreate sets up the screen in order: initData reads the URL, the init steps attach listeners
 * and the web client, and only then is the URL loaded. A file input in the page opens a system
 * picker, and the WebView's callback is held in uploadCallback until onActivityResult passes the
 * picked URIs back through chooseAbove and clears it. The close icon is visible only while back
 * would stay within the page.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.widget.JSAction
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyJSAction
import com.velrito.wittyedu.widget.WittyWebClient
import com.velrito.wittyedu.widget.WittyWebView

class WebViewActivity : BaseActivity(){

    private val TAG = "WebViewActivity"
    private val WEB_URL = "web_url"
    /**
     * Pending file-chooser reply for the page; set in onShowFileChooser, then answered once and
     * cleared in chooseAbove.
     */
    private var uploadCallback: ValueCallback<Array<Uri?>>? = null
    /**
     * Tags picker launches so that onActivityResult ignores results from other requests.
     */
    private val REQUEST_CODE = 6666
    /**
     * Set in initData from the intent extra; it becomes an empty string when the extra is missing.
     */
    lateinit var url : String

    companion object {

        fun launch(context: Context, url : String){
            L.d("WebViewActivity", "load: $url")
            val intent = Intent(context, WebViewActivity::class.java).apply {
                // This key must match the one read back in initData.
                putExtra("web_url", url)
                // NEW_TASK lets a context that is not an activity start this screen.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        // initData must run before the load below, because reading url before it is assigned
        // throws.
        initData()
        initTitleBar()
        initListener()
        initWebView()
        findViewById<WittyWebView>(R.id.webview).loadUrl(url)
    }

    /**
     * System back steps through the page history first and leaves the screen only when no history
     * is left.
     */
    override fun onBackPressed() {
        if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
            findViewById<WittyWebView>(R.id.webview).goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        findViewById<WittyWebView>(R.id.webview).destroy()
    }

    private fun initData() {
        url = intent.getStringExtra("web_url") ?: ""
        // Pull-to-refresh is off, so the refresh listener in initListener fires only if the layout
        // is enabled again.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = false

    }

    private fun initTitleBar() {
        // Keeps long page titles on one line, cut to about ten ems with a trailing ellipsis.
        findViewById<TextView>(R.id.tb_title).run {
            setLines(1)
            maxEms = 10
            ellipsize = TextUtils.TruncateAt.END
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
                findViewById<WittyWebView>(R.id.webview).goBack()
            } else {
                finish()
            }
        }
        findViewById<ImageView>(R.id.iv_close).setOnClickListener {
            finish()
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            // The spinner is cleared at once, and reload progress then shows in the progress bar.
            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            L.d(TAG, "reload: ${findViewById<WittyWebView>(R.id.webview).url}")
            findViewById<WittyWebView>(R.id.webview).reload()
        }
    }

    private fun initWebView() {
        findViewById<WittyWebView>(R.id.webview).wittyWebClient = object : WittyWebClient() {

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                findViewById<TitleBar>(R.id.title_bar).setTitleText(view.title ?: "")
                // A finished load empties the bar instead of leaving it full: 45 shows as 45,
                // while 100 shows as 0.
                findViewById<ProgressBar>(R.id.progress).progress = if (newProgress == 100) 0 else newProgress
            }

            override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri?>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                if (filePathCallback == null) {
                    L.d(TAG, "filePathCallback is null}")
                }
                // The callback is stored before a picker is chosen and stays pending until
                // onActivityResult.
                uploadCallback = filePathCallback
                if (uploadCallback != null) {
                    val acceptTypes = fileChooserParams?.acceptTypes
                    if (acceptTypes != null && acceptTypes.isNotEmpty()) {
                        // Only the first accept type picks the route, so a list such as image/png
                        // followed by a PDF type goes to the image picker.
                        val type = acceptTypes[0]
                        if (type.startsWith("image")) {
                            takePhoto()
                        } else {
                            takeFile(acceptTypes)
                        }
                    }
                }
                // Returning true tells the WebView the chooser is handled here, so the callback
                // has to be answered later.
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // Page start, finish and error all recheck history so that the close icon matches
                // the current back state.
                checkCloseIconIsAvailable()
            }

            override fun onPageFinished(view: WebView, url: String) {
                findViewById<ProgressBar>(R.id.progress).progress = 0
                checkCloseIconIsAvailable()
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest?, error: WebResourceError?) {
                checkCloseIconIsAvailable()
            }
        }

        findViewById<WittyWebView>(R.id.webview).wittyJSAction = object : WittyJSAction() {
            override fun onQuit(action: JSAction) {
                finish()
            }
        }
    }

    /**
     * 选择图片
     */
    private fun takePhoto() {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"
        startActivityForResult(Intent.createChooser(i, "请选择图片"), REQUEST_CODE)
    }

    /**
     * 选择文件
     */
    private fun takeFile(acceptTypes: Array<String>) {
        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "*/*"
        i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)
        startActivityForResult(Intent.createChooser(i, "文件选择"), REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode != REQUEST_CODE) return
        if (uploadCallback != null) {
            chooseAbove(resultCode, intent)
        } else L.e(TAG, "onActivityResult------uploadCallback is null")

    }

    /**
     * 将选择结果回传给网页
     */
    private fun chooseAbove(resultCode: Int, intent: Intent?) {
        // Any result other than OK, including cancel, is answered with null so that the page's
        // file input is released.
        if (RESULT_OK == resultCode) {
            intent?.run {
                // clipData is checked first, so when both are present the full list wins over the
                // single data URI.
                if (clipData != null) {
                    val count = clipData!!.itemCount
                    if (count > 0) {
                        val results: MutableList<Uri> = ArrayList()
                        for (i in 0 until count) {
                            results.add(clipData!!.getItemAt(i).uri)
                        }
                        uploadCallback!!.onReceiveValue(results.toTypedArray())
                    } else {
                        // An empty clip list is reported as null, not as an empty array.
                        uploadCallback!!.onReceiveValue(null)
                    }
                } else if (data != null) {
                    uploadCallback!!.onReceiveValue(arrayOf(data!!))
                } else {
                    uploadCallback!!.onReceiveValue(null)
                }
            } ?: uploadCallback!!.onReceiveValue(null)
        } else {
            uploadCallback!!.onReceiveValue(null)
        }
        // Clearing the field ends this request, and a later result without a new chooser call is
        // only logged.
        uploadCallback = null
    }

    /**
     * The close icon lets the user leave in one tap while back would only step within the page.
     */
    private fun checkCloseIconIsAvailable() {
        if (findViewById<WittyWebView>(R.id.webview).canGoBack()) {
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        } else {
            findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        }
    }
}
