/*
 * Derives like state and counts: a moment's come from its server-sent reply info, a comment's from
 * its list of liker ids.
 */
package com.velrito.wittyedu.model.moment

import com.velrito.wittyedu.manager.account.accountManager

//当前用户是否点赞 (likeId is the current user's like)
val MomentModel.liked: Boolean
    get() = info.likeInfo.likeId != null

val MomentModel.likeCount: Int
    get() = info.likeInfo.count

val MomentModel.commentCount: Int
    get() = info.commentInfo.count

//当前用户是否点赞
val CommentModel.liked: Boolean
    get() = accountManager.currentAccount?.id?.let { likes.contains(it) } ?: false

val CommentModel.likeCount: Int
    get() = likes.size
