package com.velrito.wittyedu.view.common

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velrito.push.PushAgent
import com.velrito.push.PushPlatform
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.manager.other.LinkHandler
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.login.VerifyActivity

class HandlePushActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.run {
            // Where the link comes from depends on the scheme and, for push, the vendor platform.
            // It is null for any other scheme.
            val uri = when (scheme) {
                "push" -> {
                    when (PushAgent.INSTANCE.platform) {
                        PushPlatform.HUAWEI, PushPlatform.XIAOMI -> {
                            // 华为和小米从 data 的查询参数中获取link
                            data?.getQueryParameter("link")
                        }

                        else -> {
                            // 其他直接获取link
                            getStringExtra("link")
                        }
                    }
                }
                // 通过自有 scheme 跳转时直接使用完整链接
                "wittyedu" -> data?.toString()
                else -> null
            }
            // No account goes to login, an authorised account goes to main, and an unauthorised
            // account refreshes its info first.
            if (accountManager.hasAccount) {
                if (accountManager.hasAuth) {
                    MainActivity.launch(this@HandlePushActivity)
                    if (!uri.isNullOrEmpty()) {
                        LinkHandler.handleSchema(this@HandlePushActivity, uri)
                    }
                    finish()
                } else {
                    // finish waits for the refresh callback, so this activity stays open until it
                    // runs.
                    accountManager.updateMyInfo(lifecycleScope) {
                        if (accountManager.hasAuth) {
                            MainActivity.launch(this@HandlePushActivity)
                            if (!uri.isNullOrEmpty()) {
                                LinkHandler.handleSchema(this@HandlePushActivity, uri)
                            }
                        } else {
                            VerifyActivity.launch(this@HandlePushActivity)
                        }
                        finish()
                    }
                }
            } else {
                // The link is not kept here. The user only gets a toast if one was present.
                LoginActivity.launch(this@HandlePushActivity)
                if (!uri.isNullOrEmpty()) {
                    toast("请先登录")
                }
                finish()
            }
        }
    }
}
