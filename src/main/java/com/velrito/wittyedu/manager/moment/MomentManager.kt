/*
 * Wraps the moment-related HTTP calls for one user, whose id is stamped as the user on every
 * moment, comment and like built here. Each public method validates or assembles a model, then
 * hands it to an ApiHelper extension together with a callback. Validation failures call completion
 * at once on the caller's thread, while the inline callbacks in deleteMoment and deleteComment
 * switch to Dispatchers.Main before completing. Those two successful operations are also broadcast
 * through the default EventBus as Event objects keyed by the companion constants. Moment uploads
 * are posted to a private DispatchQueue rather than sent straight to ApiHelper.
 */
package com.velrito.wittyedu.manager.moment

import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.clean
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.displayName
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.LikeModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.HttpResult
import com.velrito.wittyedu.net.http.commentMoment
import com.velrito.wittyedu.net.http.deleteMoment
import com.velrito.wittyedu.net.http.deleteMomentComment
import com.velrito.wittyedu.net.http.getMoment
import com.velrito.wittyedu.net.http.likeMoment
import com.velrito.wittyedu.net.http.likeMomentComment
import com.velrito.wittyedu.net.http.searchMoments
import com.velrito.wittyedu.net.http.shareMoment
import com.velrito.wittyedu.net.http.unlikeMoment
import com.velrito.wittyedu.net.http.unlikeMomentComment
import com.velrito.wittyedu.net.http.response.TeacherRank
import com.velrito.wittyedu.manager.media.MediaModel
import com.tencent.mmkv.MMKV

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus

class MomentManager constructor(val id: String) {

    companion object {
        /**
         * In this class, the deleted event carries the moment id string and the info-changed event
         * carries the updated MomentModel; the added key is not posted here.
         */
        const val EVENT_MOMENT_ADDED = "event_moment_added"
        const val EVENT_MOMENT_DELETED = "event_moment_deleted"
        const val EVENT_MOMENT_INFO_CHANGED = "event_moment_info_changed"
    }

    private val mmkv = MMKV.defaultMMKV()
    private val uploadQueue = DispatchQueue("MomentManager/upload")

    /**
     * Each read decodes the stored JSON again from the default MMKV instance under a fixed key, so
     * a missing key or a null parse result yields an empty list; each write replaces the whole
     * stored list.
     */
    var teacherRank: List<TeacherRank>
        get() {
            val json = mmkv.decodeString("MomentManager/teacherRank")
            return json?.fromJson(object : TypeToken<List<TeacherRank>>() {}) ?: emptyList()
        }
        set(new) {
            mmkv.encode("MomentManager/teacherRank", new.toJson())
        }

    fun deinit() {
    }

    // region http
    fun sendMoment(scope: CoroutineScope, video: MediaModel, cover: MediaModel, text: String?, completion: (MomentModel?, ApiError?) -> Unit) {
        // Either file over the limit rejects before anything is queued, and completion runs
        // synchronously on the calling thread.
        if (video.fileSize > 10485760000L || cover.fileSize > 10485760000L) {
            completion(null, ApiError.other("媒体过大，无法发布"))
            return
        }

        // The 30-character limit is checked on the cleaned text and counts UTF-16 chars, so 31
        // chars after cleaning are rejected; null or empty text is allowed and stored as "".
        val validText = text.clean()
        if ((validText?.length ?: 0) > 30) {
            completion(null, ApiError.other("内容不能超过30个字符"))
            return
        }

        // Only an account with teacherInfo present may publish; otherwise nothing is built or
        // queued.
        if (accountManager.teacherInfo == null) {
            completion(null, ApiError.other("你还没有通过老师认证，不能发布老师风采"))
            return
        }

        val moment = MomentModel()
        moment.user = id
        moment.category = 2
        moment.text = validText ?: ""
        // The queued runnable receives the scope and completion, so the result is reported from
        // there, not from this method.
        uploadQueue.postRunnable(sendMomentRunnable(video, cover, moment, scope, completion))
    }

    fun deleteMoment(scope: CoroutineScope, momentId: String, completion: (Boolean, String?) -> Unit) {
        // On success the delete event is posted first, then completion runs on Main with the
        // failure description, which is null when nothing failed.
        ApiHelper.INSTANCE.deleteMoment(scope, momentId) {
            val success = it.isSuccess
            if (success) {
                EventBus.getDefault().post(Event(EVENT_MOMENT_DELETED, momentId))
            }
            withContext(Dispatchers.Main) {
                completion(success, it.failure?.localizedDescription)
            }
        }
    }

    fun shareMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.shareMoment(scope, moment.id, shareMomentCallback(completion))
    }

    fun sendComment(
        scope: CoroutineScope,
        text: String,
        moment: MomentModel,
        replyComment: CommentModel? = null,
        completion: (MomentModel?, CommentModel?, ApiError?) -> Unit
    ) {
        val validText = text.clean()
        // isNullOrEmpty covers both a null and an empty cleaned result, and smart-casts validText
        // to non-null for the length check and the assignment below.
        if (validText.isNullOrEmpty()) {
            completion(null, null, ApiError.other("评论内容不能为空"))
            return
        }
        if (validText.length > 200) {
            completion(null, null, ApiError.other("评论内容不能超过200个字符"))
            return
        }
        val comment = CommentModel()
        comment.momentId = moment.id
        comment.user = id
        // The avatar falls back to "" when the account has no teacherInfo.
        comment.info.senderName = accountManager.displayName
        comment.info.senderAvatar = accountManager.teacherInfo?.avatar ?: ""
        comment.info.content = validText
        // For a top-level comment replyComment is null, so all four origin fields stay null.
        comment.info.originId = replyComment?.id
        comment.info.originUser = replyComment?.user
        comment.info.originSenderName = replyComment?.info?.senderName
        comment.info.originSenderAvatar = replyComment?.info?.senderAvatar
        ApiHelper.INSTANCE.commentMoment(scope, comment, sendCommentCallback(completion))
    }

    fun deleteComment(scope: CoroutineScope, comment: CommentModel, moment: MomentModel, completion: (MomentModel?, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.deleteMomentComment(scope, moment.id, comment.id) {
            // Success is judged by a returned moment, not by isSuccess; if there is no moment and
            // no failure, completion gets (null, null).
            val result = it.success?.moment
            if (result != null) {
                EventBus.getDefault().post(Event(EVENT_MOMENT_INFO_CHANGED, result))
                withContext(Dispatchers.Main) {
                    completion(result, null)
                }
            } else {
                withContext(Dispatchers.Main) {
                    completion(null, it.failure)
                }
            }
        }
    }

    fun likeMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, LikeModel?, ApiError?) -> Unit) {
        val like = LikeModel()
        like.momentId = moment.id
        like.user = id
        like.info.senderName = accountManager.displayName
        like.info.senderAvatar = accountManager.teacherInfo?.avatar ?: ""
        ApiHelper.INSTANCE.likeMoment(scope, like, likeMomentCallback(completion))
    }

    fun unlikeMoment(scope: CoroutineScope, moment: MomentModel, completion: (MomentModel?, ApiError?) -> Unit) {
        val likeId = moment.info.likeInfo.likeId
        // Without a stored like id no request is made and the unchanged moment is returned
        // synchronously.
        if (likeId == null) {
            completion(moment, null)
            return
        }
        ApiHelper.INSTANCE.unlikeMoment(scope, moment.id, likeId, unlikeMomentCallback(completion))
    }

    fun likeComment(scope: CoroutineScope, comment: CommentModel, completion: (MomentModel?, ApiError?) -> Unit) {
        // The callback gets this manager and the comment as well as completion.
        ApiHelper.INSTANCE.likeMomentComment(scope, comment.momentId, comment.id, likeCommentCallback(this, comment, completion))
    }

    fun unlikeComment(scope: CoroutineScope, comment: CommentModel, completion: (MomentModel?, ApiError?) -> Unit) {
        ApiHelper.INSTANCE.unlikeMomentComment(scope, comment.momentId, comment.id, unlikeCommentCallback(this, comment, completion))
    }

    /**
     * The id parameter shadows the user id property inside this method, so the requested moment id
     * is what is sent.
     */
    fun getMoment(scope: CoroutineScope, id: String, completion: (HttpResult, MomentModel?) -> Unit) {
        ApiHelper.INSTANCE.getMoment(scope, id, getMomentCallback(completion))
    }

    fun searchMoments(
        scope: CoroutineScope,
        keyword: String,
        time: Long,
        after: Boolean,
        count: Int,
        completion: (List<MomentModel>, String?) -> Unit
    ) {
        // Keyword, time, direction flag and count are passed through unchanged; no validation
        // happens here.
        ApiHelper.INSTANCE.searchMoments(scope, keyword, time, after, count, searchMomentsCallback(completion))
    }
    // endregion
}
