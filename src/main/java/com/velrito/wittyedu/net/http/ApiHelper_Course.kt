/*
 * Extension functions on ApiHelper for the course, lesson and teaching-application calls. Each
 * function builds its request arguments in one of three ways: a typed parameter object, a map of
 * named options, or a model passed straight through. It then calls the matching method on
 * ApiHelper's service and hands that call, with the caller's scope and completion, to request. The
 * completion receives an ApiResult holding the response type for that call. Paging calls turn the
 * after flag into a mode of 1 or 0 and pass it together with count and a timestamp.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.course.CourseGroup
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.course.WorkModel
import com.velrito.wittyedu.net.http.request.GetCourseParameter
import com.velrito.wittyedu.net.http.request.PageParameter
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.CourseApplyModel
import com.velrito.wittyedu.net.http.response.CreateResultModel
import com.velrito.wittyedu.net.http.response.TeachableInfo

import kotlinx.coroutines.CoroutineScope

/**
 * 课程相关API
 */
fun ApiHelper.getCourses(scope: CoroutineScope,
                         level: Int?,
                         time: Long,
                         after: Boolean,
                         count: Int,
                         completion: suspend (ApiResult<List<CourseGroup>>) -> Unit) {

    // The constructor arguments are positional: level, count, mode, time. Swapping count and time
    // would still compile, since Int and Long both fit, so keep this order. For example,
    // after=true and count=20 gives GetCourseParameter(level, 20, 1, time), and a null level is
    // passed on unchanged.
    val parameter = GetCourseParameter(level, count, if (after) 1 else 0, time)

    // The service call is created here, before request runs, and completion gets
    // ApiResult<List<CourseGroup>>.
    request(scope, service.getCourses(parameter), completion)
}

//获取可教授课程
fun ApiHelper.getTeachableCourses(scope: CoroutineScope,
                                  completion: suspend (ApiResult<List<TeachableInfo>>) -> Unit) =
        request(scope, service.getTeachableCourses(), completion)

//获取申请学习记录
fun ApiHelper.getApplyStudyRecords(scope: CoroutineScope,
                                   completion: suspend (ApiResult<List<CourseApplyModel>>) -> Unit) =
        request(scope, service.getApplyStudyRecords(), completion)

//获取申请试讲记录
fun ApiHelper.getApplyTrialRecords(scope: CoroutineScope,
                                   status: Int?,
                                   completion: suspend (ApiResult<List<CourseApplyModel>>) -> Unit) {
    // The status key is added only when status is non-null, so a null status sends an empty map
    // rather than a null value.
    val options = hashMapOf<String, Any>().apply {
        status?.let { put("status", it) }
    }
    request(scope, service.getApplyTrialRecords(options), completion)
}

//自动匹配老师合适的时间
fun ApiHelper.checkTimetable(scope: CoroutineScope,
                             teacher: String,
                             startTime: Long,
                             endTime: Long,
                             completion: suspend (ApiResult<List<LessonModel.Appointment>>) -> Unit) {

    // startTime and endTime go out under the keys startTS and endTS exactly as given; no unit
    // conversion happens here.
    val options = hashMapOf<String, Any>().apply {
        put("teacher", teacher)
        put("startTS", startTime)
        put("endTS", endTime)
    }
    request(scope, service.checkTimetable(options), completion)
}


//搜索课程
fun ApiHelper.searchCourses(scope: CoroutineScope,
                            keyword: String,
                            time: Long,
                            after: Boolean,
                            count: Int,
                            completion: suspend (ApiResult<List<CourseGroup>>) -> Unit) {
    // This uses the same paging convention as getCourses, but through map keys instead of a
    // parameter object. For example, after=false and count=10 puts limit=10, mode=0 and the given
    // timestamp next to the keyword.
    val options = hashMapOf<String, Any>().apply {
        put("keyword", keyword)
        put("limit", count)
        put("mode", if (after) 1 else 0)
        put("timestamp", time)
    }
    request(scope, service.searchCourses(options), completion)
}

//获取老师试讲示范视频
fun ApiHelper.getTeachSample(scope: CoroutineScope,
                             completion: suspend (ApiResult<List<NetMediaModel>>) -> Unit) =
                        request(scope, service.getTeachSample(), completion)

//申请老师
fun ApiHelper.openTeaching(scope: CoroutineScope,
                           name: String,
                           remark: String,
                           completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // This map has the same keys as the one in closeTeaching; only the service method called
    // differs.
    val options = hashMapOf<String, Any>().apply {
        put("name", name)
        put("remark", remark)
    }
    request(scope, service.openTeaching(options), completion)
}

//申请退出老师角色
fun ApiHelper.closeTeaching(scope: CoroutineScope,
                            name: String,
                            remark: String,
                            completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // The name and remark keys match openTeaching, so any change to the key set should be made in
    // both functions.
    val options = hashMapOf<String, Any>().apply {
        put("name", name)
        put("remark", remark)
    }
    request(scope, service.closeTeaching(options), completion)
}

//获取待上课程表
fun ApiHelper.getWaitingLessons(scope: CoroutineScope,
                                time: Long,
                                after: Boolean,
                                count: Int,
                                completion: suspend (ApiResult<List<LessonModel>>) -> Unit) {
    // PageParameter is positional (count, mode, time), just like the count, mode and time part of
    // GetCourseParameter, but without a level.
    val parameter =
            PageParameter(count, if (after) 1 else 0, time)
    request(scope, service.getWaitingLessons(parameter), completion)
}

//获取完课程表
fun ApiHelper.getFinishedLessons(scope: CoroutineScope,
                                 time: Long,
                                 after: Boolean,
                                 count: Int,
                                 completion: suspend (ApiResult<List<LessonModel>>) -> Unit) {

    // This is identical to getWaitingLessons apart from the service method, so a paging change
    // needs to be made in both.
    val parameter = PageParameter(count, if (after) 1 else 0, time)

    request(scope, service.getFinishedLessons(parameter), completion)
}

//获取课程详情
fun ApiHelper.getLesson(scope: CoroutineScope,
                        lessonId: String,
                        completion: suspend (ApiResult<LessonModel>) -> Unit) {
    val options = hashMapOf<String, Any>().apply {
        // The lesson id is sent under the key byId.
        put("byId", lessonId)
    }
    request(scope, service.getLesson(options), completion)
}

//获取课程内容文本
fun ApiHelper.getLessonDesc(scope: CoroutineScope,
                            courseId: String,
                            lessonUniqueId: String,
                            completion: suspend (ApiResult<String>) -> Unit) {
    val options = hashMapOf<String, Any>().apply {
        // The courseId argument is sent under the key courseraId, not courseId. The service
        // receives these exact key strings, so renaming the key changes the request.
        put("courseraId", courseId)
        put("lessonUniqueId", lessonUniqueId)
    }
    request(scope, service.getLessonDesc(options), completion)
}

//准备WARE
fun ApiHelper.prepareWare(scope: CoroutineScope,
                          lessonId: String,
                          action: Int = 0,
                          ware: LessonModel.WareInfo.Ware,
                          completion: suspend (ApiResult<LessonModel.WareInfo>) -> Unit) {
    // action is 0 unless the caller passes another value. The map's values are typed Any, so the
    // ware object goes in as an object rather than as separate fields.
    val options = hashMapOf<String, Any>().apply {
        put("lessonId", lessonId)
        put("action", action)
        put("ware", ware)
    }
    request(scope, service.prepareWare(options), completion)
}

//课程事件上报
fun ApiHelper.reportEvent(scope: CoroutineScope,
                          event: LessonModel.Event,
                          completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // lessonId is read from the event itself and sent beside the whole event object, so the two
    // always match.
    val options = hashMapOf<String, Any>().apply {
        put("lessonId", event.lessonId)
        put("event", event)
    }
    request(scope, service.reportEvent(options), completion)
}

//开课
fun ApiHelper.runningLesson(scope: CoroutineScope,
                            lessonId: String,
                            completion: suspend (ApiResult<BlankModel>) -> Unit) {
    // runningLesson and finishLesson send the same single-key map; only the service endpoint
    // differs.
    val options = hashMapOf<String, Any>().apply {
        put("lessonId", lessonId)
    }
    request(scope, service.runningLesson(options), completion)
}

//关课
fun ApiHelper.finishLesson(scope: CoroutineScope,
                           lessonId: String,
                           completion: suspend (ApiResult<BlankModel>) -> Unit) {
    val options = hashMapOf<String, Any>().apply {
        put("lessonId", lessonId)
    }
    request(scope, service.finishLesson(options), completion)
}

/**
 * The WorkModel is passed directly to the service with no options map, and the completion receives
 * a CreateResultModel.
 */
fun ApiHelper.publish(scope: CoroutineScope,
                      work: WorkModel,
                      completion: suspend (ApiResult<CreateResultModel>) -> Unit) =
        request(scope, service.publish(work), completion)
