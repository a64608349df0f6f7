/*
 * Extension functions on AccountManager that change the current account's phone and refresh its
 * profile from the server. Each reads currentAccount, starts an ApiHelper request in the given
 * scope and, on success, updates the in-memory account, persists it through db and posts
 * "event_current_account_info_changed" before reporting to the caller on the main dispatcher.
 */
package com.velrito.wittyedu.manager.account

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.account.sync
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.HttpResult
import com.velrito.wittyedu.net.http.changePhone
import com.velrito.wittyedu.net.http.getAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

fun AccountManager.changePhone(
    scope: CoroutineScope,
    newPhone: String,
    oldCode: String,
    newCode: String,
    completion: (success: Boolean, errorMsg: String?)->Unit) {
    val account: AccountModel? = this.currentAccount
    if (account == null) {
        // Even the early failure is reported on the main dispatcher, so the caller sees one thread
        // for every outcome.
        scope.launch(Dispatchers.Main) { completion.invoke(false, "当前账户无效") }
        return
    }

    ApiHelper.INSTANCE.changePhone(
        scope,
        account.phone,
        oldCode,
        newPhone,
        newCode) {
        val success = it.isSuccess
        if (success) {
            account.phone = newPhone
            db.updateAccount(account.id, newPhone)
            EventBus.getDefault().post(Event("event_current_account_info_changed"))
        }
        withContext(Dispatchers.Main) { completion.invoke(success, it.failure?.localizedDescription) }
    }
}

fun AccountManager.updateMyInfo(scope: CoroutineScope, completion: (result: HttpResult)->Unit) {
    val account = currentAccount
    if (account == null) {
        // With no current account the completion is never invoked.
        return
    }

    ApiHelper.INSTANCE.getAccount(scope, account.id) {
        val info = it.success
        // A response for a different id is ignored locally, but the completion still runs.
        if (info != null && info.id == account.id) {
            account.sync(info)
            db.insertOrReplace(account)
            EventBus.getDefault().post(Event("event_current_account_info_changed"))
        }
        withContext(Dispatchers.Main) { completion.invoke(it.result) }
    }
}
