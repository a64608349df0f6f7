package com.velrito.wittyedu.net.http.request

/**
 * 发送短信的参数
 */
data class SendSmsParameter(
    //账号
    var user: String
)
