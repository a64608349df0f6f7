/*
 * A like on a moment: the liker's id and the name and avatar to show for them.
 */
package com.velrito.wittyedu.model.moment

/**
 * 动态点赞
 */
class LikeModel {
    var momentId: String = ""

    //点赞者
    var user: String = ""

    var info: Info = Info()

    class Info {
        var senderName: String = ""
        var senderAvatar: String = ""
    }
}
