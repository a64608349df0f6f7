/*
 * Applies the reply to liking a moment, which counts as a success only when both the updated
 * moment and the like are present. On success the moment is broadcast and both values go to the
 * completion on the main thread. Otherwise it gets two nulls and the failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal suspend fun MomentManager.likeMomentResult(
    result: ApiResult<*>,
    completion: (Any?, Any?, ApiError?) -> Unit
) {
    val response = result.success as UpdateMomentResult?
    if (response?.moment != null && response.like != null) {
        EventBus.getDefault().post(
            Event(
                "event_moment_info_changed",
                response.moment
            )
        )

        withContext(Dispatchers.Main) {
            completion(response.moment, response.like, null)
        }
    } else {
        // A reply with a moment but no like also ends here, so no event is posted for it.
        withContext(Dispatchers.Main) {
            completion(null, null, result.failure)
        }
    }
}
