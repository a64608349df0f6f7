/*
 * Request body for quick login with a code and device details.
 */
package com.velrito.wittyedu.net.http.request

import com.velrito.push.PushAgent

/**
 * 快速登陆
 */
class QuickLoginParameter(jcode: String) {
    var jcode: String? = jcode
    var deviceInfo = DeviceInfo(null, PushAgent.INSTANCE.platform.desc)
}
