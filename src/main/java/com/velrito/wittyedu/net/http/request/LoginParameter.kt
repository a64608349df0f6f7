package com.velrito.wittyedu.net.http.request

import android.os.Build
import com.velrito.push.PushAgent

/**
 * 验证码登录的参数
 */
class LoginParameter(phone: String, code: String, deviceInfo: String) {

    //账号
    var user = phone

    //验证码
    var code = code

    //设备信息
    var deviceInfo = DeviceInfo(deviceInfo, PushAgent.INSTANCE.platform.desc)

    //设备型号
    var model = "${Build.MANUFACTURER} ${Build.MODEL}"
}
