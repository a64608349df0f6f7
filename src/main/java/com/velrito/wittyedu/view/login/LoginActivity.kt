/*
 * Runs phone-number login with an SMS code, and starts registration when the login result asks for
 * it. The phone and code watchers enable the send and login buttons. The send button requests a
 * code and starts a 60-second countdown that holds the send button disabled. The login button
 * checks the agreement toggle and both inputs, then calls accountManager.login. The login callback
 * stores registerPhone, which handleLoginResult reads to choose between registering, the verify
 * screen and the main screen.
 */
package com.velrito.wittyedu.view.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableString
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.getNavigationBarHeight
import com.velrito.wittyedu.common.ext.hideKeyboard
import com.velrito.wittyedu.common.ext.isMobile
import com.velrito.wittyedu.common.ext.setClickSpan
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.util.AndroidBug5497Workaround
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.account.AccountInfo
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.sendLoginCode
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.widget.MyLinkMovementMethod
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : BaseActivity(), View.OnClickListener {

    companion object {
        private const val EXTRA_TIPS = "extra_tips"

        /**
         * Starts the login screen as the root of a fresh task, because CLEAR_TASK with NEW_TASK
         * removes the activities already in it. A non-null tips string is put in the intent and
         * shown later in a dialog.
         */
        fun launch(context: Context, tips: String? = null) {
            val i = Intent(context, LoginActivity::class.java)
            if (tips != null) i.putExtra(EXTRA_TIPS, tips)
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(i)
        }
    }

    /**
     * The countdown that runs after a code is sent. It is replaced by startCountdown and cancelled
     * and nulled by stopCountdown.
     */
    private var timer: CountDownTimer? = null
    /**
     * True from startCountdown until the timer finishes or is stopped. While true,
     * checkSendCodeEnable keeps the send button disabled.
     */
    private var timerRunning = false
    /**
     * Set by login on each successful call, to the number returned by the server or else the typed
     * number. handleLoginResult reads it afterwards.
     */
    private var registerPhone: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        AndroidBug5497Workaround.assistActivity(this)
        fullscreen(true)

        // Builds the agreement sentence from plain text and two clickable spans, each opening a
        // policy page in WebViewActivity. The custom movement method is needed for the spans to
        // receive taps.
        tv_statement.append("我已阅读并同意")
        val agreement = SpannableString("《口才喵用户注册协议》")
        agreement.setClickSpan(ContextCompat.getColor(this, R.color.colorTheme)) {
            WebViewActivity.launch(tv_statement.context, "https://www.policy-docs.example/dist/cdn/policy/app/1.html")
        }
        tv_statement.append(agreement)
        tv_statement.append("和")
        val statement = SpannableString("《口才喵用户隐私协议》")
        statement.setClickSpan(ContextCompat.getColor(this, R.color.colorTheme)) {
            WebViewActivity.launch(tv_statement.context, "https://www.policy-docs.example/dist/cdn/policy/app/6.html")
        }
        tv_statement.append(statement)
        tv_statement.movementMethod = MyLinkMovementMethod.INSTANCE

        root.setOnTouchListener { _, _ ->
            et_phone.hideKeyboard()
            et_code.hideKeyboard()
        }

        // Login is enabled only while both the phone and code fields are non-empty. Phone edits
        // also recheck the send button, which depends on the phone length.
        et_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btn_login.isEnabled = (!s.isNullOrEmpty() && !et_code.text.isNullOrEmpty())
                checkSendCodeEnable()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // Mirrors the phone watcher for the code field. It does not touch the send button, since
        // that button ignores the code.
        et_code.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                btn_login.isEnabled = (!et_phone.text.isNullOrEmpty() && !s.isNullOrEmpty())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        })
        // One onClick handles all four views. The statement text and its icon both toggle the same
        // agreement state.
        btn_send.setOnClickListener(this)
        btn_login.setOnClickListener(this)
        iv_statement.setOnClickListener(this)
        tv_statement.setOnClickListener(this)

        // 按登录按钮到底部的剩余空间设置提示文字的上边距
        root.post {
            // Runs inside post so the bottoms are measured after layout. For example, root bottom
            // 2000, login bottom 1400, navigation bar 120 and dip(28) of 84 give a top margin of
            // 396.
            val spaceHeight = (root.bottom - btn_login.bottom) - getNavigationBarHeight() - dip(28)
            (login_hint.layoutParams as ViewGroup.MarginLayoutParams).run {
                topMargin = spaceHeight
                login_hint.layoutParams = this
            }
            // Tips passed to launch are shown once the first layout is done.
            intent.getStringExtra(EXTRA_TIPS)?.let { tips ->
                CustomDialog(this, false)
                    .setTitle("提示")
                    .setMessage(tips)
                    .setConfirmListener("确定")
                    .show()
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Shows tips again when a new intent reaches this existing instance, rather than through
        // onCreate.
        intent?.getStringExtra(EXTRA_TIPS)?.let { tips ->
            CustomDialog(this, false)
                .setTitle("提示")
                .setMessage(tips)
                .setConfirmListener("确定")
                .show()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the countdown so its ticks stop changing the button after the activity is gone.
        stopCountdown()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_send -> {
                sendCode { success, message ->
                    if (success) {
                        toast("验证码已发送成功")
                        startCountdown()
                    } else {
                        toast(message ?: "获取验证码失败")
                    }
                }
            }

            R.id.btn_login -> {
                et_phone.hideKeyboard()
                et_code.hideKeyboard()
                login { status, tips ->
                    handleLoginResult(status, tips)
                }
            }

            R.id.iv_statement, R.id.tv_statement -> {
                // The selected state of iv_statement is the agreement flag that login checks
                // before sending anything.
                iv_statement.isSelected = !iv_statement.isSelected
            }

            else -> {

            }
        }
    }

    private fun checkSendCodeEnable() {
        // An 11-character phone and an idle timer are both required. For example, with 11 digits
        // typed, the button stays disabled until the countdown's onFinish runs.
        btn_send.isEnabled = !timerRunning && et_phone.length() == 11
    }

    private fun sendCode(completion: (success: Boolean, message: String?) -> Unit) {
        val phone = et_phone.text?.trim()?.toString()
        // An invalid number fails through the completion without showing the loading indicator or
        // making a request.
        if (phone != null && !phone.isMobile()) {
            completion(false, "号码格式有误")
            return
        }
        showLoading()
        lifecycleScope.launch {
            ApiHelper.INSTANCE.sendLoginCode(lifecycleScope, phone!!) { result ->
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    completion(result.isSuccess, result.failure?.localizedDescription)
                }
            }
        }
    }

    private fun login(completion: (status: Int, tips: String?) -> Unit) {
        // Checks run in order: the agreement flag, a non-empty phone, the mobile format, then a
        // non-empty code. The first failure reports status -1 with its own message.
        if (!iv_statement.isSelected) {
            completion(-1, "请同意并勾选“用户协议”和“隐私政策”")
            return
        }
        val phone = et_phone.text?.trim()?.toString()
        if (phone.isNullOrEmpty()) {
            completion(-1, "无效的手机号")
            return
        }
        if (!phone.isMobile()) {
            completion(-1, "无效的手机号")
            return
        }
        val code = et_code.text?.trim()?.toString()
        if (code.isNullOrEmpty()) {
            completion(-1, "无效的验证码")
            return
        }
        showLoading()
        accountManager.login(lifecycleScope, phone, code, null) { status, regPhone, tips ->
            dismissLoading()
            // Any non-null tips counts as failure. An empty tips string becomes the generic
            // failure text, and status is forced to -1.
            if (tips != null) {
                completion(-1, tips.takeIf { it.isNotEmpty() } ?: "登录失败")
                return@login
            }
            registerPhone = regPhone ?: phone
            completion(status, null)
        }
    }

    private fun handleLoginResult(status: Int, tips: String?) {
        when (status) {
            // Status 0 registers the stored number with an empty AccountInfo, then opens the
            // verify screen. If registration fails, this screen stays open and shows the message.
            0 -> {
                registerPhone?.let { phone ->
                    val accountInfo = AccountInfo()
                    accountManager.register(lifecycleScope, phone, accountInfo) { success, message ->
                        if (success) {
                            VerifyActivity.launch(this)
                            finish()
                        } else {
                            toast(message ?: "注册失败")
                        }
                    }
                }
            }
            1 -> {
                // Status 1 opens the main screen when the account already has auth. Otherwise it
                // opens the verify screen if login stored a number. This activity finishes in both
                // cases.
                if (accountManager.hasAuth) {
                    MainActivity.launch(this)
                } else if (registerPhone != null) {
                    VerifyActivity.launch(this)
                }
                finish()
            }
            else -> {
                toast(tips ?: "登录失败")
            }
        }
    }

    private fun startCountdown() {
        // Cancels any earlier timer first, so two countdowns never update the button together.
        stopCountdown()
        timer = object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Shows whole seconds left, using integer division. For example, 59400 ms displays
                // as 59s.
                btn_send?.text = "重新获取${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                timerRunning = false
                btn_send.text = "获取验证码"
                checkSendCodeEnable()
            }

        }
        timer?.start()
        // Set after start and followed by a recheck, so the send button turns disabled at once.
        timerRunning = true
        checkSendCodeEnable()
    }

    private fun stopCountdown() {
        timer?.cancel()
        timer = null
        timerRunning = false
    }
}
