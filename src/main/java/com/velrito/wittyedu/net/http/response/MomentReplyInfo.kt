/*
 * Groups a moment's like info and comment counts.
 */
package com.velrito.wittyedu.net.http.response

/**
 * 回复点赞与评论
 */

class MomentReplyInfo {

    /**
     * 获取点赞信息
     */
    var likeInfo = LikeInfo()

    /**
     * 获取评论信息
     */
    var commentInfo = CommentInfo()

    /**
     * Being inner classes, LikeInfo and CommentInfo each keep a reference to their enclosing
     * MomentReplyInfo, and likeId stays null unless one is supplied.
     */
    inner class LikeInfo {
        var likeId: String? = null
        var count = 0
    }

    inner class CommentInfo {
        var count = 0
        var topCount = 0
    }
}
