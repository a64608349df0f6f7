package com.velrito.wittyedu.manager.other

import com.velrito.push.PushAgent
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName
import com.velrito.wittyedu.manager.account.DeviceManager
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.registerToken
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * 推送登记: tells the server which push token reaches the signed-in account on this device.
 */
class PushCenter private constructor() {

    companion object {
        val INSTANCE = PushCenter()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Registers PushAgent's token for account [accountId], if that account is the signed-in one.
     */
    fun preparePush(accountId: String) {
        val account = accountManager.currentAccount?.takeIf { it.id == accountId } ?: return
        ApiHelper.INSTANCE.registerToken(
            scope,
            account.phone,
            PushAgent.INSTANCE.token,
            getAppVersionName(appContext),
            DeviceManager.deviceId(accountId)
        ) {}
    }
}
