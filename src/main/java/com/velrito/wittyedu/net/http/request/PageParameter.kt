package com.velrito.wittyedu.net.http.request

//分页数据接口的共同参数
data class PageParameter(
    var limit: Int,
    var mode: Int,
    var timestamp: Long
)
