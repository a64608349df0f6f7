/*
 * Converts an ApiResult into a completion call. If the success payload carries a moment, that
 * moment is posted on the default EventBus as a moment-info change and then passed to the
 * callback. Otherwise the callback gets null plus the result's failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class ShareMomentHandler(private val completion: ((result: MomentModel?, error: Any?) -> Unit)) {
    suspend operator fun invoke(result: ApiResult<*>) {
        val momentResult = result.success as UpdateMomentResult?
        if (momentResult?.moment != null) {
            val moment = momentResult.moment
            EventBus.getDefault().post(
                Event(
                    "event_moment_info_changed", moment
                )
            )
            // Only the callback moves to the main dispatcher; the EventBus post above runs on
            // whatever dispatcher invoked this handler.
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
