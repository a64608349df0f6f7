/*
 * Extension members on AccountManager for the signed-in teacher. They send a new avatar or
 * timetable to the server and, on success, copy the change into the cached TeacherInfo, the
 * database and an EventBus account-changed event. They also build a display name for the current
 * account. Both update functions need a current account with teacher info; otherwise they report
 * failure on Dispatchers.Main without calling the API.
 */
package com.velrito.wittyedu.manager.account

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.account.TeacherInfo
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.setMyTimetable
import com.velrito.wittyedu.net.http.updateAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

fun AccountManager.updateAvatar( scope: CoroutineScope, url: String, completion: (Boolean, String?) -> Unit) {

    // Copied into a local so the null check smart-casts and every later step uses the same
    // account.
    val currentAccount = currentAccount
    if (currentAccount == null) {
        scope.launch(Dispatchers.Main) {
            completion(false, "当前账户无效")
        }
        return
    }

    val teacherInfo = currentAccount.teacherInfo
    if (teacherInfo == null) {
        scope.launch(Dispatchers.Main) {
            completion(false, "当前账户无效")
        }
        return
    }

    ApiHelper.INSTANCE.updateAvatar(scope, url) { result ->
        val success = result.isSuccess
        // Local state changes only after the server accepts the URL, and this runs in the
        // callback's own context before switching to Main for the completion.
        if ( success) {
            teacherInfo.verify.avatar = url
            accountManager.updateAccount(teacherInfo)
            EventBus.getDefault().post(Event("event_current_account_info_changed"))
        }
        withContext(Dispatchers.Main) {
            completion(success, result.failure?.localizedDescription)
        }
    }
}


fun AccountManager.setTimetable(scope: CoroutineScope, timetable: Timetable, completion: (Boolean, String?) -> Unit) {
    val currentAccount = currentAccount
    if (currentAccount == null) {
        scope.launch(Dispatchers.Main) {
            completion(false, "当前账户无效")
        }
        return
    }

    val teacherInfo = currentAccount.teacherInfo
    if (teacherInfo == null) {
        scope.launch(Dispatchers.Main) {
            completion(false, "当前账户无效")
        }
        return
    }

    ApiHelper.INSTANCE.setMyTimetable(scope, timetable) { result ->
        val success = result.isSuccess
        // Unlike the avatar path, the cached timetable is set and saved on the main dispatcher,
        // just before the completion runs.
        withContext(Dispatchers.Main) {
            if (success) {
                teacherInfo.timetable = timetable
                updateAccount(teacherInfo)
            }
            completion(success, result.failure?.localizedDescription)

        }
    }
}

/**
 * Replaces the current account's teacher info, persists it under the account id and posts the
 * account-changed event; it does nothing when no account is signed in.
 */
private fun AccountManager.updateAccount(info: TeacherInfo) {
    val currentAccount = currentAccount
    if (currentAccount != null) {
        currentAccount.teacherInfo = info
        db.updateAccount(currentAccount.id, currentAccount.teacherInfo)
        EventBus.getDefault().post(Event("event_current_account_info_changed"))
    }
}

val AccountManager.displayName : String get() {
    val currentAccount: AccountModel = currentAccount ?: return "未登录"
    val builder = StringBuilder()

    // Each branch first appends inside its block, then its result is appended, so an authorised
    // teacher nicknamed X yields "X老师" and anyone else yields "用户" followed by the phone.
    builder.append(
        if (hasAuth) {
            builder.append("${currentAccount.teacherInfo!!.verify.nickname}")
            "老师"
        } else {
            builder.append("用户")
            currentAccount.phone
        }
    )
    return builder.toString()
}
