/*
 * Applies an ApiResult to the comment given at construction. When a moment comes back, the
 * comment's likes lose the manager's id, the moment is posted on the default EventBus, and the
 * callback gets the moment on the main dispatcher. Otherwise it gets null and the failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiResult
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

class UnlikeCommentHandler(
    private val manager: MomentManager,
    private val comment: CommentModel,
    private val completion: ((result: MomentModel?, error: Any?) -> Unit)
) {
    suspend operator fun invoke(result: ApiResult<*>) {
        val momentResult = result.success as UpdateMomentResult?
        val moment = momentResult?.moment
        if (moment != null) {
            // Removes every entry equal to manager.id, duplicates included; if the id is absent,
            // the list stays unchanged. This runs on the caller's dispatcher, before the event is
            // posted.
            comment.likes.removeAll { it == manager.id }
            EventBus.getDefault().post(
                Event(
                    "event_moment_info_changed",
                    moment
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
