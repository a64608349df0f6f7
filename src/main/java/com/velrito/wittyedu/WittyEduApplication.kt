/*
 * Sets up the app's shared services once per main process and tracks which activity is on screen.
 * Activity callbacks keep frontActivity current, and the process lifecycle observer keeps
 * foreground in step and broadcasts active or passive events on EventBus. The companion listens
 * for the invalid-device event and sends the user to login. The dialog helpers need a resumed
 * activity, so when none exists they retry on the main queue until one appears.
 */
package com.velrito.wittyedu

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import com.instacart.library.truetime.TrueTime
import com.velrito.push.PushAgent
import com.velrito.wittyedu.common.EVENT_APPLICATION_ACTIVE
import com.velrito.wittyedu.common.EVENT_APPLICATION_PASSIVE
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.impl.SimpleActivityLifecycleCallbacks
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.AuthResult
import com.velrito.wittyedu.manager.account.DeviceManager
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.other.PushCenter
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.SecurityPolicy
import com.velrito.wittyedu.net.http.response.UpdateNotice
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.dialog.UpdateVersionDialog
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.room.ClassRoomActivity
import com.velrito.wittyedu.view.room.vm.ClassRoomVM
import com.velrito.wittyedu.view.room.vm.RoomHelper
import com.tencent.bugly.crashreport.CrashReport
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WittyEduApplication : Application(), LifecycleObserver {
    companion object {

        private const val TAG = "WittyEduApplication"

        /**
         * Set in onCreate of the main process only; reading it earlier, or in any other process,
         * throws an uninitialized-property error.
         */
        lateinit var appContext: WittyEduApplication
            private set

        /** DeviceManager's invalid-device event (obj1 the AuthResult reason): the account turned invalid here. */
        @Subscribe(threadMode = ThreadMode.MAIN)
        fun onEventBus(event: Event) {
            // obj1 must be an Int reason code, or the cast throws.
            if (event.action == DeviceManager.EVENT_CURRENT_DEVICE_INVALID) appContext.handleLoginInvalid(event.obj1 as Int)
        }
    }

    /**
     * Follows the process lifecycle: true from the first activity start until the delayed process
     * stop.
     */
    var foreground = false

    /**
     * Null whenever no activity is resumed, for example between one activity pausing and the next
     * resuming.
     */
    var frontActivity: Activity? = null

    override fun onCreate() {
        // The setup runs only when this pid's process name equals the package name; other
        // processes, or a failed lookup that returns null, skip all of it.
        if (packageName != getProcessName(Process.myPid())) return
        super.onCreate()
        appContext = this
        registerActivityLifecycleCallbacks(object : SimpleActivityLifecycleCallbacks() {
            override fun onActivityResumed(activity: Activity) {
                frontActivity = activity
            }

            override fun onActivityPaused(activity: Activity) {
                frontActivity = null
            }
        })
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        initialize()
        // The companion holds the subscriber, and the check avoids registering it twice, which
        // EventBus rejects.
        if (!EventBus.getDefault().isRegistered(Companion)) EventBus.getDefault().register(Companion)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onStart() {
        L.d(TAG, "WITTY FOREGROUND")
        foreground = true
        // Subscribers use this to tell when the app has become visible again.
        EventBus.getDefault().post(Event(EVENT_APPLICATION_ACTIVE))

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        L.d(TAG, "WITTY BACKGROUND")
        foreground = false
        EventBus.getDefault().post(Event(EVENT_APPLICATION_PASSIVE))
    }

    private fun initialize() {
        L.init(this)
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", false)
        SecurityPolicy.INSTANCE.loadCert()
        // Once push is ready it is prepared for the logged-in account; with no current account
        // nothing is prepared.
        PushAgent.INSTANCE.init(this) {
            accountManager.currentAccount?.id?.let { id ->
                PushCenter.INSTANCE.preparePush(id)
            }
        }
        MMKV.initialize(this)
        // The NTP sync does network I/O, so it runs off the main thread; a failure is ignored and
        // startup goes on without synced time.
        DispatchQueue.global.postRunnable {
            try {
                TrueTime.build().withNtpHost("ntp1.aliyun.com").initialize()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Scans the running processes for a matching pid and returns null if none matches or the
     * service is unavailable.
     */
    private fun getProcessName(pid: Int): String? {
        val am = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        am?.runningAppProcesses?.forEach {
            if (it.pid == pid) {
                return it.processName
            }
        }
        return null
    }

    /**
     *账号无效
     *@param reason 原因
     */
    fun handleLoginInvalid(reason: Int) {
        // With no resumed activity, this retries every 1500 ms until one is resumed.
        frontActivity?.let { activity ->
            LoginActivity.launch(activity, AuthResult.getError(reason))
        } ?: DispatchQueue.main.postDelayed({ handleLoginInvalid(reason) }, 1500)
    }

    var updateDialogShowing = false

    fun showUpdateDialog(notice: UpdateNotice) {
        // Once a dialog has been shown, later calls return here while updateDialogShowing stays true.
        if (updateDialogShowing) return
        // Each call that finds no activity starts its own retry chain, and once one of them shows
        // the dialog, the rest stop at the flag check.
        frontActivity?.let {
            UpdateVersionDialog(it, notice).show()
            updateDialogShowing = true
        } ?: DispatchQueue.main.postDelayed({ showUpdateDialog(notice) }, 1500)
    }

    fun showUnfinishedLessonDialog(lesson: LessonModel) {
        frontActivity?.let { activity ->
            CustomDialog(activity, false).setTitle("提示")
                .setMessage("当前有正在进行的课程，快去上课吧！")
                .setConfirmListener("继续上课", false) { dialog ->
                    rejoinRoom(activity, lesson)
                    // Dismissed only after the room launch has been started.
                    dialog.dismiss()
                }.show()
        } ?: DispatchQueue.main.postDelayed({ showUnfinishedLessonDialog(lesson) }, 1500)
    }

    private fun rejoinRoom (activity: Activity, lesson: LessonModel) {
        // The view model goes onto the shared RoomHelper before the launch, so it is in place when
        // the room starts.
        RoomHelper.INSTANCE.classRoomVM = ClassRoomVM(lesson)
        ClassRoomActivity.launch(activity)
    }

}
