/*
 * Broadcasts a fetched moment as a moment-info-changed event when the success payload is present.
 * It then hands the raw result and the moment to the completion on the main thread.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

internal suspend fun MomentManager.getMomentResult(
    result: ApiResult<*>,
    completion: (Any?, MomentModel?) -> Unit
) {
    (result.success as MomentModel?)?.let {
        EventBus.getDefault().post(
            Event("event_moment_info_changed", it)
        )
    }

    // The event is posted on the calling dispatcher; only the callback is switched to the main
    // thread.
    withContext(Dispatchers.Main) {
        completion(result.result, result.success as MomentModel?)
    }
}
