/*
 * Settings screen that shows the total cache size and the app version, and wires each row to an
 * action: clearing caches off the main thread, checking for updates, opening web pages or other
 * screens, and logging out after a confirmation dialog. The cache label is recomputed after
 * clearing so that it shows what remains.
 */
package com.velrito.wittyedu.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName
import com.velrito.wittyedu.common.ext.getFolderSize
import com.velrito.wittyedu.common.ext.getFormatSize
import com.velrito.wittyedu.common.ext.getTempDir
import com.velrito.wittyedu.common.ext.isUrl
import com.velrito.wittyedu.common.ext.runGlobalIO
import com.velrito.wittyedu.common.ext.runMain
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.response.UpdateNotice
import com.velrito.wittyedu.net.http.updateVersion
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.login.LoginActivity
import kotlinx.android.synthetic.main.activity_setting.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingActivity : BaseActivity() {
    companion object {
        /**
         * Plain explicit intent with no extras, so the screen needs nothing passed in.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        initView()
        initListener()
    }

    private fun initView() {
        tv_cache_size.text = getCacheSize()
        tv_version_code.text = "版本号：V${getAppVersionName(this)}"
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        tv_clear.setOnClickListener {
            // Loading is shown before the IO work starts and is dismissed only in the main-thread
            // block, after all three deletions have finished.
            showLoading()
            runGlobalIO {
                // Deletes the temp dir, the internal cache and the external cache in turn; the
                // external cache can be null when no external storage is available, hence the safe
                // calls.
                getTempDir(this).deleteRecursively()
                cacheDir?.deleteRecursively()
                externalCacheDir?.deleteRecursively()
                runMain {
                    // Dismissing the loading view, reading the new size and showing the toast all
                    // touch the UI, so they run on the main dispatcher.
                    GlobalScope.launch(Dispatchers.Main) {
                        dismissLoading()
                        tv_cache_size.text = getCacheSize()
                        toast("清除缓存成功")
                    }
                }
            }
        }
        tv_version.setOnClickListener {
            checkUpdate()
        }
        tv_protocol.setOnClickListener {
            WebViewActivity.launch(this, "https://www.edu-app.example/dist/cdn/policy/edu-app/1.html")
        }
        tv_feedback.setOnClickListener {
            FeedbackActivity.launch(this)
        }
        tv_change_phone.setOnClickListener {
            ChangePhoneActivity.launch(this)
        }
        tv_stay_agreement.setOnClickListener {
            WebViewActivity.launch(this, "https://www.edu-app.example/static/vue-about-lesson/#/teacher")
        }
        tv_logout.setOnClickListener {
            CustomDialog(this, true)
                .setTitle("提示")
                .setMessage("退出登录后将无法收到账号通知，是否确认退出登录？")
                .setConfirmListener("确认") {
                    // Logout runs in lifecycleScope; on success a toast is shown, login opens and
                    // this screen finishes, otherwise the returned message or a default failure
                    // text is shown.
                    accountManager.logout(lifecycleScope) { success, errorMsg ->
                        if (success) {
                            toast("退出成功")
                            LoginActivity.launch(this)
                            finish()
                        } else toast(errorMsg ?: "退出失败")
                    }
                }
                .setCancelListener("取消")
                .show()
        }
    }

    /**
     * Adds the sizes of the temp dir, internal cache and external cache and formats the total; a
     * missing external cache counts as 0, so 1024 + 2048 + 0 gives the formatted size of 3072.
     */
    private fun getCacheSize(): String {
        val tempSize = getFolderSize(getTempDir(this))
        val internalCacheSize = getFolderSize(cacheDir)
        val externalCacheSize = externalCacheDir?.let { getFolderSize(it) } ?: 0L
        return getFormatSize(tempSize + internalCacheSize + externalCacheSize)
    }

    private fun checkUpdate() {
        showLoading("检查版本...")
        // The result block switches to Main because it updates the loading view, dialogs and
        // toasts.
        ApiHelper.INSTANCE.updateVersion(lifecycleScope) {
            withContext(Dispatchers.Main) {
                dismissLoading()
                // Only a VERSION_INVALID failure can lead to the update dialog; success or any
                // other failure falls through to the up-to-date toast.
                if (it.failure != null && it.failure!!.code == ApiError.VERSION_INVALID.code) {
                    // for an outdated version the error description carries the download link
                    val descText = it.failure?.localizedDescription
                    // The description must be non-empty and a URL before it becomes the update
                    // link; otherwise the user sees the up-to-date message.
                    if (!descText.isNullOrEmpty() && descText.isUrl()) {
                        UpdateNotice().apply {
                            link = descText
                            content = "发现新版本，请更新到最新版"
                        }.let { appContext.showUpdateDialog(it) }
                    } else toast("已经是最新版本了")
                } else toast("已经是最新版本了")
            }
        }
    }
}
