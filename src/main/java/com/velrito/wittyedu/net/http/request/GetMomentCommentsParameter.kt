package com.velrito.wittyedu.net.http.request

/**
 * 获取内容评论列表
 */

data class GetMomentCommentsParameter(

    /**
     * 	id
     */
    var momentId:String,

    /**
     * 数量
     */
    var limit:Int,
    /**
     * 加载方式
     */
    var mode:Int,
    /**
     * 时间戳
     */
    var timestamp:Long
)
