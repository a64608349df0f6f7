/*
 * Applies the server's reply to liking a comment. A reply carrying a moment adds this manager's id
 * to the comment's likes, broadcasts the updated moment and returns it to the completion.
 * Otherwise the completion gets only the failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal suspend fun MomentManager.likeCommentResult(
    result: ApiResult<*>,
    comment: CommentModel,
    completion: (Any?, Any?) -> Unit
) {
    val response = result.success as UpdateMomentResult?
    if (response?.moment != null) {
        // The local comment is changed before the event and callback, so listeners already see the
        // like.
        comment.likes.add(this.id)
        EventBus.getDefault().post(
            Event(
                "event_moment_info_changed",
                response.moment
            )
        )

        withContext(Dispatchers.Main) {
            completion(response.moment, null)
        }
    } else {
        // Both a null success and a reply without a moment end here; the failure passed on may
        // itself be null.
        withContext(Dispatchers.Main) {
            completion(null, result.failure)
        }
    }
}
