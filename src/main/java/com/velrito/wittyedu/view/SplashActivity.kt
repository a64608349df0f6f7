/*
 * Splash screen that picks the app's first real screen. On first run it shows a consent dialog
 * built from the span-marked policy text. Agreeing stores a flag in MMKV, asks for the phone-state
 * permission and then routes. Refusing closes the app. Routing goes to login when there is no
 * account, to the main screen when the account is authorised, and otherwise refreshes the user's
 * info before choosing between main and verification. On EMUI devices a push token is fetched on a
 * background thread alongside this.
 */
package com.velrito.wittyedu.view

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.huawei.agconnect.config.AGConnectServicesConfig
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.velrito.push.PushAgent
import com.velrito.push.util.Rom
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.tencent.mmkv.MMKV
import kotlin.concurrent.thread

class SplashActivity : BaseActivity() {

    /**
     * Holds the "PolicyShown" flag that onCreate reads and the agree button sets, so the dialog
     * only appears until it is first accepted.
     */
    val mmkv by lazy { MMKV.defaultMMKV() }

    /**
     * Built lazily, so it is only created when the dialog is shown. The two character ranges, 35
     * until 41 and 42 until 48 with exclusive ends, must stay aligned with the text if its wording
     * changes.
     */
    private val policy by lazy {
        val text = "尊敬的用户，感谢您对乐学宝的信任！我们依据最新的监管要求更新了乐学宝的《用户协议》及《隐私政策》，特向您说明如下：\n" +
                "1、为向您提供乐学宝相关基本功能，我们会收集、使用必要的信息；\n" +
                "2、基于您的授权，相关功能会使用到联系人、位置等等信息，您有权拒绝或取消授权；\n" +
                "3、我们会采取业界先进的安全措施保护您的信息安全；\n" +
                "4、未经您同意，我们不会从第三方处获取、共享或向其提供您的信息；\n" +
                "5、您可以查询、更正、删除您的个人信息。"
        SpannableString(text).apply {
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this@SplashActivity, R.color.colorTheme
                    )
                ), 35, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Clickable over the same range as the colour span above, so the coloured words are
            // the ones that open the first policy page.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.launch(
                        this@SplashActivity,
                        "https://www.edu-app.example/dist/cdn/policy/edu/1.html",
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    // keeps the text without underline; the color comes from the ForegroundColorSpan
                }

            }, 35, 41, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            setSpan(
                ForegroundColorSpan(
                    ContextCompat.getColor(
                        this@SplashActivity, R.color.colorTheme
                    )
                ), 42, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // Second clickable range, which opens the other policy page.
            setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    WebViewActivity.launch(
                        this@SplashActivity,
                        "https://www.edu-app.example/dist/cdn/policy/edu/6.html",
                    )
                }

                override fun updateDrawState(ds: TextPaint) {
                    // keeps the text without underline; the color comes from the ForegroundColorSpan
                }

            }, 42, 48, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is set when an existing activity is brought to the front. Finishing here stops
        // the splash from routing again over a task that is already running.
        if (intent.flags and Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT != 0) {
            finish()
            return
        }
        // A missing key decodes as false, so a fresh install takes the dialog branch.
        if (mmkv.decodeBool("PolicyShown")) {
            launch()
            getHuaweiToken()
        } else {
            CustomDialog(this, false).setMessage(
                policy, Gravity.START or Gravity.TOP
            ).setConfirmListener("同意") {
                mmkv.encode("PolicyShown", true)
                // The callback ignores the grant result, so launch() runs even when the permission
                // is denied.
                requestPermissions(
                    arrayOf(Manifest.permission.READ_PHONE_STATE)
                ) { allGranted, _ ->
                    launch()
                }
                // Starts right away, in parallel with the permission request rather than after it.
                getHuaweiToken()
            }.setCancelListener("拒绝") {
                finish()
            }.show()
        }
    }

    // back is ignored on the splash screen
    override fun onBackPressed() {}

    fun launch() {
        if (accountManager.hasAccount) {
            if (accountManager.hasAuth) {
                MainActivity.launch(this)
                finish()
            } else {
                showLoading()
                // The callback checks hasAuth again because the refresh may change it. Both
                // outcomes then finish the splash.
                accountManager.updateMyInfo(lifecycleScope) {
                    dismissLoading()
                    if (accountManager.hasAuth) {
                        MainActivity.launch(this)
                    } else {
                        VerifyActivity.launch(this)
                    }
                    finish()
                }
            }
        } else {
            LoginActivity.launch(this)
            finish()
        }
    }

    fun getHuaweiToken() {
        // The token request is made only on EMUI.
        if (PushAgent.INSTANCE.rom != Rom.EMUI) return
        // getToken blocks, so it runs on a plain thread rather than on the main thread.
        thread {
            try {
                val appId =
                    AGConnectServicesConfig.fromContext(this@SplashActivity).getString("client/app_id")
                val token =
                    HmsInstanceId.getInstance(this@SplashActivity).getToken(appId, "HCM")
                // A null or empty token leaves PushAgent's existing token untouched.
                if (!token.isNullOrEmpty()) {
                    PushAgent.INSTANCE.token = token
                }
            } catch (exp: ApiException) {
                L.e("Get huawei token failed, $exp")
            }
        }
    }

}
