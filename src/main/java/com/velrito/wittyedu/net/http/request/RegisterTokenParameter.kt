package com.velrito.wittyedu.net.http.request

/**
 * 设备登记参数
 */
data class RegisterTokenParameter(
    //推送token
    var pushToken: String?,
    //安卓版本
    var version: String?,
    //设备信息
    var device: String?
)
