/*
 * Wraps the moment calls on ApiHelper's service so that callers pass plain arguments and a suspend
 * completion instead of building request bodies. Each function turns its arguments into one
 * request value and hands the service call, together with the completion, to scope.request on the
 * caller's scope. The request value is one of three kinds: a model passed through as it is, a
 * HashMap keyed by string names, or a dedicated parameter object. No state is kept between calls,
 * so they can be made in any order, and the ApiResult type declared on each completion fixes what
 * the caller gets back.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.LikeModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.net.http.request.GetCommentRepliesParameter
import com.velrito.wittyedu.net.http.request.GetMomentCommentsParameter
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.MomentAndCommentResultModel
import com.velrito.wittyedu.net.http.response.MomentPageResult
import com.velrito.wittyedu.net.http.response.TeacherRankResultModel

import kotlinx.coroutines.CoroutineScope

/**
 * The MomentModel is passed to the service unchanged, with no field checked or filled in here.
 */
fun ApiHelper.publish(scope: CoroutineScope,
                      moment: MomentModel,
                      completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    scope.request(service.publish(moment), completion)
}

/**
 * Deletion returns a BlankModel. The like, unlike, share and comment calls in this file return an
 * UpdateMomentResult instead.
 */
fun ApiHelper.deleteMoment(scope: CoroutineScope,
                           momentId: String,
                           completion: (suspend (result: ApiResult<BlankModel>) -> Unit)) {
    // The map keys are the names the service call receives, so renaming a key such as "momentId"
    // changes the request itself. No argument is checked anywhere in this file, so an empty id
    // string is sent as it is.
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    scope.request(service.deleteMoment(map), completion)
}

fun ApiHelper.shareMoment(scope: CoroutineScope,
                          momentId: String,
                          completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    scope.request(service.shareMoment(map), completion)
}

/**
 * A like is sent as a whole LikeModel, but unlikeMoment below identifies it by momentId and
 * likeId, so undoing a like needs its likeId as well as the moment's id.
 */
fun ApiHelper.likeMoment(scope: CoroutineScope,
                         like: LikeModel,
                         completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    scope.request(service.likeMoment(like), completion)
}

fun ApiHelper.unlikeMoment(scope: CoroutineScope,
                           momentId: String,
                           likeId: String,
                           completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["likeId"] = likeId
    scope.request(service.unlikeMoment(map), completion)
}

fun ApiHelper.commentMoment(scope: CoroutineScope,
                            comment: CommentModel,
                            completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    scope.request(service.commentMoment(comment), completion)
}

/**
 * The delete, like and unlike calls for comments all build the same two-key map of momentId and
 * commentId.
 */
fun ApiHelper.deleteMomentComment(scope: CoroutineScope,
                                  momentId: String,
                                  commentId: String,
                                  completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["commentId"] = commentId
    scope.request(service.deleteMomentComment(map), completion)
}

fun ApiHelper.likeMomentComment(scope: CoroutineScope,
                                momentId: String,
                                commentId: String,
                                completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["commentId"] = commentId
    scope.request(service.likeMomentComment(map), completion)
}

fun ApiHelper.unlikeMomentComment(scope: CoroutineScope,
                                  momentId: String,
                                  commentId: String,
                                  completion: (suspend (result: ApiResult<UpdateMomentResult>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["commentId"] = commentId
    scope.request(service.unlikeMomentComment(map), completion)
}

/**
 * No request body is built here; the only input is the scope.
 */
fun ApiHelper.getMomentRank(scope: CoroutineScope,
                            completion: (suspend (result: ApiResult<TeacherRankResultModel>) -> Unit)) {
    scope.request(service.getMomentRank(), completion)
}

fun ApiHelper.getAllMoments(scope: CoroutineScope,
                            pageIndex: Int,
                            pageSize: Int,
                            completion: (suspend (result: ApiResult<MomentPageResult>) -> Unit)) {
    // Paging is by position, using the keys "index" and "limit". For example, pageIndex 2 with
    // pageSize 20 sends {"index": 2, "limit": 20}. hashMapOf builds a HashMap that is then exposed
    // only as a read-only Map.
    val request: Map<String, Any> = hashMapOf("index" to pageIndex, "limit" to pageSize)
    scope.request(service.getAllMoments(request), completion)
}

fun ApiHelper.getTeacherMoments(scope: CoroutineScope,
                                sender: String,
                                time: Long,
                                after: Boolean,
                                count: Int,
                                completion: (suspend (result: ApiResult<List<MomentModel>>) -> Unit)) {
    // Paging is anchored on a timestamp, and the boolean after is flattened to "mode" 1 or 0. For
    // example, after=true, time=5000 and count=10 send "limit" 10, "mode" 1 and "timestamp" 5000
    // next to "teacher". searchMoments and getMomentComments use the same mapping.
    val request: Map<String, Any> = hashMapOf("teacher" to sender, "limit" to count, "mode" to if (after) 1 else 0, "timestamp" to time)
    scope.request(service.getTeacherMoments(request), completion)
}

fun ApiHelper.getRankMoments(scope: CoroutineScope,
                             rankId: String,
                             completion: (suspend (result: ApiResult<List<MomentModel>>) -> Unit)) {
    // This call takes no paging arguments, so the completion receives the whole list in one
    // response.
    val request: Map<String, Any> = hashMapOf("rankId" to rankId)
    scope.request(service.getRankMoments(request), completion)
}

fun ApiHelper.getMoment(scope: CoroutineScope,
                        momentId: String,
                        completion: (suspend (result: ApiResult<MomentModel>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    scope.request(service.getMoment(map), completion)
}

/**
 * One call asks for both a moment and one of its comments, and the answer comes back as a single
 * MomentAndCommentResultModel.
 */
fun ApiHelper.getMomentAndComment(scope: CoroutineScope,
                                  momentId: String,
                                  commentId: String,
                                  completion: (suspend (result: ApiResult<MomentAndCommentResultModel>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["commentId"] = commentId
    scope.request(service.getMomentAndComment(map), completion)
}

fun ApiHelper.getMomentComments(scope: CoroutineScope,
                                momentId: String,
                                time: Long,
                                after: Boolean,
                                count: Int,
                                completion: (suspend (result: ApiResult<List<CommentModel>>) -> Unit)) {
    // The constructor arguments are positional in the order momentId, count, mode, time, which
    // differs from the order of this method's own parameters. Keep this order if either side
    // changes.
    val request = GetMomentCommentsParameter(momentId, count, if (after) 1 else 0, time)
    scope.request(service.getMomentComments(request), completion)
}

fun ApiHelper.getCommentReplies(scope: CoroutineScope,
                                commentId: String,
                                completion: (suspend (result: ApiResult<List<CommentModel>>) -> Unit)) {
    // Only the comment id is sent, with no timestamp or limit, unlike the top-level comment
    // listing above.
    val request = GetCommentRepliesParameter(commentId)
    scope.request(service.getCommentReplies(request), completion)
}

fun ApiHelper.searchMoments(scope: CoroutineScope,
                            keyword: String,
                            time: Long,
                            after: Boolean,
                            count: Int,
                            completion: (suspend (result: ApiResult<List<MomentModel>>) -> Unit)) {
    // The search uses the same "limit", "mode" and "timestamp" scheme as getTeacherMoments, with
    // "keyword" in place of "teacher".
    val request: Map<String, Any> = hashMapOf("keyword" to keyword, "limit" to count, "mode" to if (after) 1 else 0, "timestamp" to time)
    scope.request(service.searchMoments(request), completion)
}

fun ApiHelper.complaintMoment(scope: CoroutineScope,
                              momentId: String,
                              content: String,
                              typeList: List<Int>,
                              completion: (suspend (result: ApiResult<BlankModel>) -> Unit)) {
    val map = HashMap<String, Any>()
    map["momentId"] = momentId
    map["content"] = content
    // The complaint types are stored as the List itself inside the Any-valued map, not joined into
    // a string.
    map["typeList"] = typeList
    scope.request(service.complaintMoment(map), completion)
}
