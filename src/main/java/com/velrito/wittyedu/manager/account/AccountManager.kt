package com.velrito.wittyedu.manager.account

import com.velrito.wittyedu.WittyEduApplication
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.manager.course.CourseManager
import com.velrito.wittyedu.manager.moment.MomentManager
import com.velrito.wittyedu.manager.notice.NoticeManager
import com.velrito.wittyedu.manager.other.PushBlocker
import com.velrito.wittyedu.manager.other.PushCenter
import com.velrito.wittyedu.model.account.AccountInfo
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.account.TeacherInfo
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.login
import com.velrito.wittyedu.net.http.logout
import com.velrito.wittyedu.net.http.register
import com.velrito.wittyedu.net.http.response.LoginResultModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 账户管理: the signed-in teacher, kept in [db] so that the next start finds it, and the managers that work
 * for that account, built when it signs in (or is found at start) and deinit when it signs out.
 * The completions of login, register and logout run on Main.
 */
class AccountManager internal constructor(internal val application: WittyEduApplication) {

    internal val db = AccountDB()

    @Volatile
    var currentAccount: AccountModel? = null
        private set

    val teacherInfo: TeacherInfo?
        get() = currentAccount?.teacherInfo

    val hasAccount: Boolean
        get() = currentAccount != null

    //已通过老师认证
    val hasAuth: Boolean
        get() = teacherInfo != null

    internal var courseManager: CourseManager? = null
        private set
    internal var momentManager: MomentManager? = null
        private set
    internal var noticeManager: NoticeManager? = null
        private set
    internal var pushBlocker: PushBlocker? = null
        private set
    internal var deviceManager: DeviceManager? = null
        private set

    init {
        use(db.current())
    }

    /**
     * [deviceInfo] is the device id sent along; null sends this device's id. The completion's status is
     * 1 signed in, 0 the phone has no account yet (register next), with the phone the code was checked for;
     * a failure gives a non-null tips (maybe empty).
     */
    fun login(
        scope: CoroutineScope,
        phone: String,
        code: String,
        deviceInfo: String?,
        completion: (status: Int, regPhone: String?, tips: String?) -> Unit
    ) {
        val device = deviceInfo ?: DeviceManager.deviceId(phone)
        ApiHelper.INSTANCE.login(scope, phone, code, device) { result ->
            val login: LoginResultModel? = result.success
            val account = login?.account
            if (login == null || (login.status == 1 && account == null)) {
                withContext(Dispatchers.Main) { completion(-1, null, result.failure?.localizedDescription ?: "") }
            } else {
                if (login.status == 1 && account != null) signIn(account, device)
                withContext(Dispatchers.Main) { completion(login.status, login.user ?: phone, null) }
            }
        }
    }

    fun register(scope: CoroutineScope, phone: String, info: AccountInfo, completion: (success: Boolean, msg: String?) -> Unit) {
        val device = DeviceManager.deviceId(phone)
        ApiHelper.INSTANCE.register(scope, phone, info, device) { result ->
            val account = result.success?.account
            if (account != null) signIn(account, device)
            withContext(Dispatchers.Main) {
                completion(account != null, result.failure?.localizedDescription)
            }
        }
    }

    /**
     * Signs this device out on the server; only then is the account forgotten here.
     */
    fun logout(scope: CoroutineScope, completion: (success: Boolean, msg: String?) -> Unit) {
        val deviceManager = deviceManager
        if (deviceManager == null) {
            scope.launch(Dispatchers.Main) { completion(false, "当前账户无效") }
            return
        }
        ApiHelper.INSTANCE.logout(scope, deviceManager.deviceId) { result ->
            val success = result.isSuccess
            if (success) {
                db.clearCurrent()
                use(null)
            }
            withContext(Dispatchers.Main) { completion(success, result.failure?.localizedDescription) }
        }
    }

    private fun signIn(account: AccountModel, device: String) {
        DeviceManager.setDeviceId(device, account.id)
        db.insertOrReplace(account)
        db.setCurrent(account)
        use(account)
        PushCenter.INSTANCE.preparePush(account.id)
    }

    @Synchronized
    private fun use(account: AccountModel?) {
        courseManager?.deinit()
        momentManager?.deinit()
        pushBlocker?.deinit()
        deviceManager?.deinit()
        currentAccount = account
        val id = account?.id
        courseManager = id?.let { CourseManager(it) }
        momentManager = id?.let { MomentManager(it) }
        noticeManager = id?.let { NoticeManager(it) }
        pushBlocker = id?.let { PushBlocker(it) }
        deviceManager = id?.let { DeviceManager(it) }
    }
}

private var shared: AccountManager? = null

/**
 * The app's AccountManager; a new Application (each Robolectric test has its own) gets its own.
 */
val accountManager: AccountManager
    get() = synchronized(AccountManager::class.java) {
        shared?.takeIf { it.application === appContext } ?: AccountManager(appContext).also { shared = it }
    }

val courseManager: CourseManager
    get() = accountManager.courseManager ?: throw IllegalStateException("未登录")

val momentManager: MomentManager
    get() = accountManager.momentManager ?: throw IllegalStateException("未登录")

val noticeManager: NoticeManager
    get() = accountManager.noticeManager ?: throw IllegalStateException("未登录")
