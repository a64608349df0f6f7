package com.velrito.wittyedu.net.http.request

//公共相同的参数
data class IDParameter(
    var id: String
)
