package com.velrito.wittyedu.model.moment

import com.google.gson.annotations.SerializedName

/**
 * 动态评论: a reply names the comment it answers in the origin fields of info.
 */
class CommentModel {
    @SerializedName("_id")
    var id: String = ""

    var momentId: String = ""

    //评论者
    var user: String = ""

    var createdTime: Long = 0

    //精彩评论
    var isTop: Boolean? = null

    //点赞者 ID
    var likes: MutableList<String> = ArrayList()

    var info: Info = Info()

    var replyInfo: ReplyInfo = ReplyInfo()

    class Info {
        var senderName: String = ""
        var senderAvatar: String = ""
        var content: String = ""
        var originId: String? = null
        var originUser: String? = null
        var originSenderName: String? = null
        var originSenderAvatar: String? = null
    }

    class ReplyInfo {
        var count: Int = 0
        var comments: MutableList<CommentModel> = ArrayList()
    }
}
