/*
 * Changes the account phone using two verification codes: one sent to the current phone and one to
 * the new number typed in. Each send button goes through sendCode, which on success starts a
 * 60-second countdown that locks that button. submit checks the three inputs and calls
 * accountManager.changePhone. Every started countdown is kept in timers, so onDestroy can cancel
 * them; otherwise they would keep writing to the buttons after the screen is gone.
 */
package com.velrito.wittyedu.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.isMobile
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.changePhone
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.sendChangePhoneCode
import com.velrito.wittyedu.view.base.BaseActivity
import kotlinx.android.synthetic.main.activity_change_phone.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 更换手机号: a code sent to the current phone and one sent to the new phone, then the change.
 */
class ChangePhoneActivity : BaseActivity() {
    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, ChangePhoneActivity::class.java))
        }
    }

    private val timers = arrayListOf<CountDownTimer>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_phone)
        initView()
        initListener()
    }

    override fun onDestroy() {
        super.onDestroy()
        timers.forEach { it.cancel() }
    }

    private fun initView() {
        // With no account or phone, the label shows nothing after the colon.
        tv_old_phone.text = "当前手机号：${accountManager.currentAccount?.phone ?: ""}"
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        btn_send_old.setOnClickListener {
            // With no current phone, tapping does nothing and shows no message.
            accountManager.currentAccount?.phone?.let { sendCode(it, btn_send_old) }
        }
        btn_send_new.setOnClickListener {
            val phone = et_new_phone.text.toString().trim()
            // The number is checked before a code is sent; submit repeats the same check.
            if (!phone.isMobile()) {
                toast("号码格式有误")
                return@setOnClickListener
            }
            sendCode(phone, btn_send_new)
        }
        btn_ok.setOnClickListener {
            submit()
        }
    }

    private fun sendCode(phone: String, button: TextView) {
        showLoading()
        // The callback is switched to the main thread. On failure, the server's description is
        // shown when there is one.
        ApiHelper.INSTANCE.sendChangePhoneCode(lifecycleScope, phone) { result ->
            withContext(Dispatchers.Main) {
                dismissLoading()
                if (result.isSuccess) {
                    toast("验证码已发送")
                    startCountdown(button)
                } else {
                    toast(result.failure?.localizedDescription ?: "发送失败")
                }
            }
        }
    }

    /**
     * The button stays disabled for 60 s after a code was sent.
     */
    private fun startCountdown(button: TextView) {
        button.isEnabled = false
        // Each successful send adds one timer and none are removed, so the list grows by one per
        // send. onTick shows the whole seconds left, rounded down: 42,500 ms shows "42s".
        timers.add(object : CountDownTimer(60 * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                button.text = "重新获取${millisUntilFinished / 1000}s"
            }

            override fun onFinish() {
                button.text = "获取验证码"
                button.isEnabled = true
            }
        }.start())
    }

    private fun submit() {
        val oldCode = et_old_code.text.toString().trim()
        val newPhone = et_new_phone.text.toString().trim()
        val newCode = et_new_code.text.toString().trim()
        // Checks run in order: old code, new phone, new code. The first that fails shows its
        // message and stops.
        if (oldCode.isEmpty()) {
            toast("请输入原手机号验证码")
            return
        }
        if (!newPhone.isMobile()) {
            toast("号码格式有误")
            return
        }
        if (newCode.isEmpty()) {
            toast("请输入新手机号验证码")
            return
        }
        showLoading()
        // The old code, the new phone and the new code are all sent together; the loading dialog
        // is closed on either outcome.
        accountManager.changePhone(lifecycleScope, newPhone, oldCode, newCode) { success, errorMsg ->
            dismissLoading()
            if (success) {
                toast("修改成功")
                // The screen stays, showing the new phone.
                initView()
            } else {
                toast(errorMsg ?: "修改失败")
            }
        }
    }
}
