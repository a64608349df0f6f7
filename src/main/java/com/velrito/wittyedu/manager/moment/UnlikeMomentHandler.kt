/*
 * Routes an ApiResult to the completion callback. A returned moment is first posted on the default
 * EventBus as a moment-info change, then delivered on the main dispatcher. A missing moment
 * delivers null with result.failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class UnlikeMomentHandler(private val completion: ((result: MomentModel?, error: Any?) -> Unit)) {
    suspend operator fun invoke(result: ApiResult<*>) {
        // Success must be null or an UpdateMomentResult; a payload of any other type makes this
        // cast throw before the callback runs.
        val momentResult = result.success as UpdateMomentResult?
        if (momentResult?.moment != null) {
            val moment = momentResult.moment
            EventBus.getDefault().post(
                Event(
                    "event_moment_info_changed", moment
                )
            )
            withContext(Dispatchers.Main) {
                completion(moment, null)
            }
        } else {
            withContext(Dispatchers.Main) {
                completion(null, result.failure)
            }
        }
    }
}
