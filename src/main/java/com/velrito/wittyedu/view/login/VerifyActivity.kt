/*
 * Shows a web page inside a WittyWebView and connects that page to native features. The URL comes
 * from saved state or from the launching intent. The title bar and progress bar follow loading
 * progress. When the page asks for a file, the request opens a system content picker. The field
 * uploadCallback links onShowFileChooser to chooseAbove and is cleared after each result. Page
 * actions can close the screen or open a room after camera and microphone permissions are granted.
 * An EventBus event refreshes account info and opens the main screen once the account has auth.
 */
package com.velrito.wittyedu.view.login

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.launchAppSettings
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.room.InterviewRoomActivity
import com.velrito.wittyedu.widget.JSAction
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyJSAction
import com.velrito.wittyedu.widget.WittyWebClient
import com.velrito.wittyedu.widget.WittyWebView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class VerifyActivity : BaseActivity() {
    /** web页面URL */
    private lateinit var url: String
    /** 文件选择回调 */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null

    /**
     * initData must run first, because the lateinit url is read by the first loadUrl call and by
     * later reloads. The EventBus registration made here is undone in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_webview)
        initData(savedInstanceState)
        initTitleBar()
        initListener()
        initWebView()
        findViewById<WittyWebView>(R.id.webview).loadUrl(url)
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving the URL lets a recreated activity reload the same page. initData checks saved
        // state before the intent.
        outState.putString(WEB_URL, url)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView is destroyed together with the activity, and the subscriber is removed so
        // that no events reach a finished screen.
        findViewById<WittyWebView>(R.id.webview).destroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initData(savedInstanceState: Bundle?) {
        // The order of precedence is saved state, then the intent extra, then a non-null fallback.
        // This means url is always initialized before use.
        url = savedInstanceState?.getString(WEB_URL)
            ?: intent.getStringExtra(WEB_URL)
            ?: ""
    }

    private fun initTitleBar() {
        findViewById<TextView>(R.id.tb_title).apply {
            setLines(1)
            setMaxEms(10)
            ellipsize = TextUtils.TruncateAt.END
        }
        findViewById<TextView>(R.id.tb_left).apply {
            // The back control is shown only when the account already has auth.
            visibility = if (accountManager.hasAuth) View.VISIBLE else View.GONE
        }
        findViewById<ImageView>(R.id.iv_close).apply {
            visibility = View.GONE
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            // Pull-to-refresh is switched off at startup.
            isEnabled = false
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).apply {
            setLeftClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Back first walks the WebView history and closes the screen only when there
                    // is no page to return to.
                    if (this@VerifyActivity.findViewById<WittyWebView>(R.id.webview).canGoBack()) {
                        this@VerifyActivity.findViewById<WittyWebView>(R.id.webview).goBack()
                    } else {
                        finish()
                    }
                }
            })
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
            setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    this@VerifyActivity.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).apply {
                        // The spinner is cleared at once. The reload then uses the starting url,
                        // not the page currently shown.
                        isRefreshing = false
                    }
                    this@VerifyActivity.findViewById<WittyWebView>(R.id.webview).loadUrl(url)
                }
            })
        }
    }

    private fun initWebView() {
        findViewById<WittyWebView>(R.id.webview).apply {
            setWittyWebClient(object : WittyWebClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    this@VerifyActivity.findViewById<TitleBar>(R.id.title_bar).apply {
                        // The title is refreshed on every progress tick from the page title. It
                        // becomes empty while the page has no title.
                        setTitleText(view.title ?: "")
                    }
                    this@VerifyActivity.findViewById<ProgressBar>(R.id.progress).apply {
                        // Full progress is shown as 0, so the bar empties when loading completes
                        // instead of staying full.
                        progress = if (newProgress == 100) 0 else newProgress
                    }
                }

                override fun onShowFileChooser(webView: WebView, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
                    if (filePathCallback == null) {
                        L.d(TAG, "filePathCallback is null}")
                    }
                    // The callback is kept until chooseAbove delivers a result. If params are null
                    // or acceptTypes is empty, no picker is opened, but the callback is still
                    // stored.
                    uploadCallback = filePathCallback
                    uploadCallback?.let {
                        if (fileChooserParams != null) {
                            fileChooserParams.acceptTypes?.takeIf { it.isNotEmpty() }?.let {
                                // Only the first accept type decides which picker opens. For
                                // example, ["image/png", "application/pdf"] opens takePhoto, while
                                // ["application/pdf"] opens takeFile with that array.
                                if (it[0].startsWith("image"))
                                    takePhoto()
                                else
                                    takeFile(it)
                            }
                        }
                    }
                    // Returning true tells the WebView that the app handles this chooser and will
                    // answer through the callback.
                    return true
                }

                override fun onPageFinished(view: WebView, url: String) {
                    this@VerifyActivity.findViewById<ProgressBar>(R.id.progress).apply {
                        progress = 0
                    }
                }
            })
            setWittyJSAction(object : WittyJSAction() {
                override fun onQuit(action: JSAction) {
                    finish()
                }

                override fun onFace(action: JSAction) {
                    // The work is moved to the UI thread, so the permission request and any dialog
                    // run on the main thread whatever thread delivers the action.
                    this@VerifyActivity.runOnUiThread {
                        checkRoomPermissions()
                    }
                }
            })
        }
    }

    private fun takePhoto() {
        // This opens an image-only openable-content chooser. Its result returns through
        // onActivityResult under REQUEST_CODE.
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            startActivityForResult(Intent.createChooser(this, "请选择图片"), REQUEST_CODE)
        }
    }

    private fun takeFile(types: Array<out String>) {
        Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The wildcard type allows any file, and EXTRA_MIME_TYPES then narrows the picker to
            // the types the page accepts.
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, types)
            startActivityForResult(Intent.createChooser(this, "文件选择"), REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results for the file request are handled. A result that arrives with no pending
        // callback is only logged.
        if (requestCode == REQUEST_CODE) {
            uploadCallback?.let {
                chooseAbove(resultCode, data)
            } ?: L.e(TAG, "onActivityResult------uploadCallback is null")
        }
    }

    /**
     * 选择文件回调
     */
    private fun chooseAbove(resultCode: Int, data: Intent?) {
        // A cancelled or failed result always answers null, so the page is never left waiting.
        if (RESULT_OK == resultCode) {
            if (data != null) {
                // A multi-item clipData is checked before the single data URI. For example, two
                // picked files give an array of two URIs.
                data.clipData?.let {
                    val length = it.itemCount
                    if (length > 0) {
                        val uris = arrayListOf<Uri>()
                        for (i in 0 until length) {
                            uris.add(it.getItemAt(i).uri)
                        }
                        uploadCallback!!.onReceiveValue(uris.toTypedArray())
                    } else {
                        uploadCallback!!.onReceiveValue(null)
                    }
                } ?: let {
                    // With no clipData, a single URI becomes a one-element array, and a missing
                    // URI gives null.
                    data.data?.let { uploadCallback!!.onReceiveValue(arrayOf(it)) } ?: uploadCallback!!.onReceiveValue(null)
                }
            } else {
                uploadCallback!!.onReceiveValue(null)
            }
        } else {
            uploadCallback!!.onReceiveValue(null)
        }
        // Clearing the field means an old callback cannot be answered twice. The next
        // onShowFileChooser stores a new one.
        uploadCallback = null
    }

    fun checkRoomPermissions() {
        // Both camera and audio permissions are requested together.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { success, isAlways ->
            if (success) {
                InterviewRoomActivity.launch(this@VerifyActivity)
            } else {
                CustomDialog(this)
                    .setMessage("进入教室需要摄像，录音和存储权限", Gravity.START)
                    .setConfirmListener("设置权限") {
                        // isAlways sends the user to the app settings screen. Otherwise the
                        // confirm button asks for the permissions again.
                        if (isAlways)
                            launchAppSettings()
                        else
                            checkRoomPermissions()
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    /**
     * Events are delivered on the main thread because the handler can start an activity. The
     * handler only receives events while registered from onCreate.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == EVENT_ENTER_HOME) {
            // Account info is refreshed inside the activity's lifecycle scope, and hasAuth is
            // checked only after the update callback runs.
            accountManager.updateMyInfo(lifecycleScope) {
                if (accountManager.hasAuth) {
                    MainActivity.launch(this)
                }
            }
        }
    }

    companion object {
        private const val TAG = "VerifyActivity"
        /**
         * This key is used both for the intent extra and for the saved-state entry.
         */
        private const val WEB_URL = "web_url"
        const val EVENT_ENTER_HOME = "event_enter_home"

        /** 选择文件请求码 */
        private const val REQUEST_CODE = 6666

        /**
         * [mine] 为true时在链接中附加mine=true
         * */
        fun launch(context: Context, mine: Boolean = false) {
            // A missing account leads to an empty id in the query.
            val id = accountManager.currentAccount?.id ?: ""
            // The single placeholder can also carry the extra flag. For example, id 42 with mine
            // true gives user=42&mine=true.
            val url = String.format("https://www.edu-platform.example/static/vue-attestation?user=%s", if (mine) "$id&mine=true" else id)
            Intent(context, VerifyActivity::class.java).apply {
                putExtra(WEB_URL, url)
                context.startActivity(this)
            }
        }
    }
}
