/*
 * Handles the logout confirmation: it asks the account manager to log out within the activity's
 * lifecycle scope, then opens login or shows the error.
 */
package com.velrito.wittyedu.view.me

import android.app.Dialog
import androidx.lifecycle.lifecycleScope
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.view.login.LoginActivity

/**
 * Matches the (Dialog) -> Unit shape of a confirm callback, and the dialog argument is not used.
 */
private class ConfirmLogoutListener(private val activity: SettingActivity) : (Dialog) -> Unit {
    override fun invoke(dialog: Dialog) {
        accountManager.logout(activity.lifecycleScope) { result, msg ->
            if (result) {
                activity.toast("退出成功")
                LoginActivity.launch(activity)
                activity.finish()
            } else activity.toast(msg ?: "退出失败")
        }
    }
}
