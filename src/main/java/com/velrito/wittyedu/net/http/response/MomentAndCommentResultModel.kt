/*
 * Carries a moment and one comment together, and either may be null if the response omits it.
 */
package com.velrito.wittyedu.net.http.response

import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel

/**
 *按照拆分评论 创建拆分评论所需的Model
 */
class  MomentAndCommentResultModel{
    var moment: MomentModel? = null
    var comment: CommentModel? = null
}
