/*
 * Each function returns a suspend lambda that takes an ApiResult and hands it to a handler class
 * or a MomentManager extension. The lambda adapts that code's results, by nullable casts, to the
 * caller's completion. sendMomentRunnable instead wraps a SendMomentTask as a Runnable. Nothing
 * runs until ApiHelper invokes the returned lambda.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.LikeModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.HttpResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.CoroutineScope

/*
 * The completions MomentManager hands to ApiHelper: each runs the matching *Handler / *Result code
 * with the caller's completion, typed as MomentManager's callers expect it.
 */

internal fun sendMomentRunnable(
    video: MediaModel,
    cover: MediaModel,
    moment: MomentModel,
    scope: CoroutineScope,
    completion: (MomentModel?, ApiError?) -> Unit
): Runnable = SendMomentTask(video, cover, moment, scope, completion)

/**
 * A nullable cast lets a null error pass through as null.
 */
internal fun shareMomentCallback(completion: (MomentModel?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> ShareMomentHandler { moment, error -> completion(moment, error as ApiError?) }.invoke(result) }

/**
 * The completion is passed on unchanged, with no adapting cast.
 */
internal fun sendCommentCallback(completion: (MomentModel?, CommentModel?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> handleSendCommentResult(result, completion) }

/**
 * Declared on MomentManager because likeMomentResult is called on it.
 */
internal fun MomentManager.likeMomentCallback(completion: (MomentModel?, LikeModel?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> likeMomentResult(result) { moment, like, error -> completion(moment as MomentModel?, like as LikeModel?, error) } }

internal fun unlikeMomentCallback(completion: (MomentModel?, ApiError?) -> Unit): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> UnlikeMomentHandler { moment, error -> completion(moment, error as ApiError?) }.invoke(result) }

/**
 * The comment is captured when the callback is built, so the reply is applied to that comment
 * object.
 */
internal fun likeCommentCallback(
    manager: MomentManager,
    comment: CommentModel,
    completion: (MomentModel?, ApiError?) -> Unit
): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> manager.likeCommentResult(result, comment) { moment, error -> completion(moment as MomentModel?, error as ApiError?) } }

/**
 * Like likeCommentCallback, but the manager and comment go into UnlikeCommentHandler's
 * constructor.
 */
internal fun unlikeCommentCallback(
    manager: MomentManager,
    comment: CommentModel,
    completion: (MomentModel?, ApiError?) -> Unit
): suspend (ApiResult<UpdateMomentResult>) -> Unit =
    { result -> UnlikeCommentHandler(manager, comment) { moment, error -> completion(moment, error as ApiError?) }.invoke(result) }

/**
 * Only the HTTP result is cast; the moment goes through as it is.
 */
internal fun MomentManager.getMomentCallback(completion: (HttpResult, MomentModel?) -> Unit): suspend (ApiResult<MomentModel>) -> Unit =
    { result -> getMomentResult(result) { httpResult, moment -> completion(httpResult as HttpResult, moment) } }

/**
 * A null list becomes an empty list, so the caller always gets a list. The suppression covers the
 * cast to List<MomentModel>, since the element type is erased at run time.
 */
@Suppress("UNCHECKED_CAST")
internal fun MomentManager.searchMomentsCallback(completion: (List<MomentModel>, String?) -> Unit): suspend (ApiResult<List<MomentModel>>) -> Unit =
    { result -> searchMomentsResult(result) { moments, msg -> completion(moments as List<MomentModel>? ?: emptyList(), msg) } }
