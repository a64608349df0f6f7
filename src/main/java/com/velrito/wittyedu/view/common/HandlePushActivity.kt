/*
 * Entry screen opened by a push notification or a wittyedu link. It first works out the link to
 * open from the intent, then for pushes posts a notice-refresh event and, for lesson appointment
 * notices, a reminder event. It then routes on account state: authorised users go to the main
 * screen plus the link, unverified users first refresh their info, and users without an account go
 * to login. It finishes itself on every path, in the unverified case only after the refresh
 * callback.
 */
package com.velrito.wittyedu.view.common

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.velrito.push.PushAgent
import com.velrito.push.PushPlatform
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.manager.other.LinkHandler
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.model.notice.lesson
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.velrito.wittyedu.view.msg.fragment.CourseReminderFragment
import org.greenrobot.eventbus.EventBus

class HandlePushActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.run {
            // Null when the scheme is neither push nor wittyedu; later steps then skip link
            // handling.
            val uri = when (scheme) {
                "push" -> {
                    // Huawei and Xiaomi deliver the link in the data URI's query, other platforms
                    // in an extra.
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
            // A pushed notice has arrived: the notice lists refresh, and a lesson appointment change
            // carried in the push goes to the calendar mirror.
            if (scheme == "push") {
                EventBus.getDefault().post(Event("event_notice_incoming"))
                // A missing extra or a parse returning null skips this block; the refresh event
                // above is still sent.
                getStringExtra("notice")?.fromJson(NoticeModel::class.java)?.let { notice ->
                    val action = when (notice.type) {
                        NoticeModel.Type.LESSON_APPOINTMENT_CREATE -> CourseReminderFragment.EVENT_REMINDER_CREATE
                        NoticeModel.Type.LESSON_APPOINTMENT_UPDATE -> CourseReminderFragment.EVENT_REMINDER_UPDATE
                        NoticeModel.Type.LESSON_APPOINTMENT_CANCEL -> CourseReminderFragment.EVENT_REMINDER_CANCEL
                        else -> null
                    }
                    val lesson = notice.lesson()
                    // Both are needed: other notice types, or a notice without a lesson, send no
                    // reminder event.
                    if (action != null && lesson != null) EventBus.getDefault().post(Event(action, lesson))
                }
            }
            if (accountManager.hasAccount) {
                if (accountManager.hasAuth) {
                    MainActivity.launch(this@HandlePushActivity)
                    // An empty or null link still opens the main screen.
                    if (!uri.isNullOrEmpty()) {
                        LinkHandler.handleSchema(this@HandlePushActivity, uri)
                    }
                    finish()
                } else {
                    // hasAuth may be stale, so the account info is refreshed and checked again in
                    // the callback before routing.
                    accountManager.updateMyInfo(lifecycleScope) {
                        if (accountManager.hasAuth) {
                            MainActivity.launch(this@HandlePushActivity)
                            if (!uri.isNullOrEmpty()) {
                                LinkHandler.handleSchema(this@HandlePushActivity, uri)
                            }
                        } else {
                            // The link is dropped here; the user must verify first.
                            VerifyActivity.launch(this@HandlePushActivity)
                        }
                        finish()
                    }
                }
            } else {
                // Without an account the link is not kept; the toast only tells the user to log
                // in.
                LoginActivity.launch(this@HandlePushActivity)
                if (!uri.isNullOrEmpty()) {
                    toast("请先登录")
                }
                finish()
            }
        }
    }
}
