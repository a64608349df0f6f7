/*
 * Registration request body; its init block copies the given user and info and builds device
 * fields from the push platform and build constants.
 */
package com.velrito.wittyedu.net.http.request

import android.os.Build
import com.velrito.push.PushAgent
import com.velrito.wittyedu.model.account.AccountInfo

/**
 * 注册的参数
 */
class RegisterParameter(user: String, info: AccountInfo, deviceInfo: String) {

    //账号
    var user = ""

    //登陆方式
    var type = 2

    //用户信息
    var info = AccountInfo()

    //设备型号
    var model = ""

    //设备信息
    var deviceInfo: DeviceInfo?

    init {
        this.user = user
        this.info = info
        this.deviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)
        // Manufacturer and model joined by one space.
        model = "${Build.MANUFACTURER} ${Build.MODEL}"
    }
}
