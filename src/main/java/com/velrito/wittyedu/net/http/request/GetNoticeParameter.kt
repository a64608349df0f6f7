package com.velrito.wittyedu.net.http.request

/**
 * 获取消息通知
 */
data class GetNoticeParameter(
    //获取的通知类型
    var type: List<Int>,
    //获取的数量
    var limit: Int,
    //分页的方式
    var mode: Int,
    //分页的时间戳
    var timestamp: Long
)
