/*
 * Reports a comment-send API result to the caller on the main thread, first posting the updated
 * moment over EventBus when the send succeeded.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

internal suspend fun handleSendCommentResult(
    result: ApiResult<*>,
    completion: (MomentModel?, CommentModel?, ApiError?) -> Unit
) {
    // A payload of another type leaves both values null.
    val moment = (result.success as? UpdateMomentResult)?.moment
    val comment = (result.success as? UpdateMomentResult)?.comment

    // Both must be present; otherwise only the result's failure, possibly null, reaches the
    // caller.
    if (moment != null && comment != null) {
        EventBus.getDefault().post(Event("event_moment_info_changed", moment))

        withContext(Dispatchers.Main) {
            completion(moment, comment, null)
        }
    } else {
        withContext(Dispatchers.Main) {
            completion(null, null, result.failure)
        }
    }
}
