package com.velrito.wittyedu.net.http.request

/**
 * 获取评论回复列表
 */

data class GetCommentRepliesParameter(

    /**
     * 	评论id
     */
    var commentId:String
)
