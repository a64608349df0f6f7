package com.velrito.wittyedu.model.moment

/*
 * The function forms that adapters call for the properties in MomentModelExt.kt.
 */

fun getLiked(moment: MomentModel): Boolean = moment.liked

fun getLiked(comment: CommentModel): Boolean = comment.liked

fun getLikeCount(moment: MomentModel): Int = moment.likeCount
