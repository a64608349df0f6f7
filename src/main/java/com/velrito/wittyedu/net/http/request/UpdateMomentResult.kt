/*
 * Result holder grouping a moment with a like and a comment; any of the three may stay null.
 */
package com.velrito.wittyedu.net.http.request

import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.LikeModel
import com.velrito.wittyedu.model.moment.MomentModel

/**
 * 点赞和删除赞，评论和删除评论 更新数据
 */
class UpdateMomentResult {
    var moment: MomentModel? = null
    var like: LikeModel? = null
    var comment: CommentModel? = null
}
