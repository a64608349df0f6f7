/*
 * Declares the app's Retrofit endpoints, each returning a Call whose body is wrapped in
 * ApiResponse. Most are POSTs whose body is either a typed parameter class or a free-form Map
 * whose keys the caller must match to the server. Nothing is sent until the caller executes or
 * enqueues the Call, and each Call runs once; the outcome then becomes an HttpResult through
 * ApiResponse.httpResult or ApiResult. Paths start with a slash, so Retrofit resolves them against
 * the base URL's host and drops any path the base URL carries.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.account.AccountModel
import com.velrito.wittyedu.model.course.CourseGroup
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.course.WorkModel
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.LikeModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.net.http.request.BackupBlackListParameter
import com.velrito.wittyedu.net.http.request.FeedbackParameter
import com.velrito.wittyedu.net.http.request.GetAccountParameter
import com.velrito.wittyedu.net.http.request.GetCommentRepliesParameter
import com.velrito.wittyedu.net.http.request.GetCourseParameter
import com.velrito.wittyedu.net.http.request.GetMomentCommentsParameter
import com.velrito.wittyedu.net.http.request.GetNoticeParameter
import com.velrito.wittyedu.net.http.request.LoginParameter
import com.velrito.wittyedu.net.http.request.PageParameter
import com.velrito.wittyedu.net.http.request.QuickLoginParameter
import com.velrito.wittyedu.net.http.request.RegisterParameter
import com.velrito.wittyedu.net.http.request.RegisterTokenParameter
import com.velrito.wittyedu.net.http.request.SendSmsParameter
import com.velrito.wittyedu.net.http.request.SyncParameter
import com.velrito.wittyedu.net.http.request.UpdateMomentResult
import com.velrito.wittyedu.net.http.response.ApiResponse
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.CourseApplyModel
import com.velrito.wittyedu.net.http.response.CreateResultModel
import com.velrito.wittyedu.net.http.response.LoginResultModel
import com.velrito.wittyedu.net.http.response.MeResultModel
import com.velrito.wittyedu.net.http.response.MemberResultModel
import com.velrito.wittyedu.net.http.response.MomentAndCommentResultModel
import com.velrito.wittyedu.net.http.response.MomentPageResult
import com.velrito.wittyedu.net.http.response.TeachableInfo
import com.velrito.wittyedu.net.http.response.TeacherRankResultModel
import com.velrito.wittyedu.net.http.response.URIResultModel

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Without this, Kotlin emits wildcard Java types for parameters such as Map<String, Any>, and
 * Retrofit rejects wildcards in parameter types.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * Typed with BlankModel, so callers check the success flag rather than any data.
     */
    @POST("/sms/login")
    fun sendLoginCode(@Body body: SendSmsParameter): Call<ApiResponse<BlankModel>>

    @POST("/login/teacher")
    fun login(@Body body: LoginParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * Returns the same LoginResultModel as the password login, so both sign-in paths feed the same
     * result handling.
     */
    @POST("/login")
    fun quickLogin(@Body body: QuickLoginParameter): Call<ApiResponse<LoginResultModel>>

    @POST("/feedback")
    fun feedback(@Body body: FeedbackParameter): Call<ApiResponse<BlankModel>>

    /**
     * Registration also yields a LoginResultModel, so a new account can be handled like a
     * completed login.
     */
    @POST("/account/new/teacher")
    fun register(@Body body: RegisterParameter): Call<ApiResponse<LoginResultModel>>

    /**
     * Map keys and values go to the converter as given; a misspelled key is not caught here.
     */
    @POST("/sms/change-phone")
    fun sendChangePhoneCode(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @PUT("/account-device-information/device/logout/{deviceId}")
    fun logout(@Path("deviceId")deviceId:String, @Body body: BlankModel = BlankModel()): Call<ApiResponse<BlankModel>>

    /**
     * The phone value is placed in the URL path, encoded by Retrofit, while the token data travels
     * in the body.
     */
    @PUT("/account-device-information/{phone}")
    fun registerToken(@Path("phone")phone: String, @Body body: RegisterTokenParameter): Call<ApiResponse<BlankModel>>

    /**
     * Both the path id and the body are needed; an empty myId would collapse the path segment.
     */
    @POST("/backup-transaction/{myId}")
    fun backupBlocker(@Path("myId")myId: String, @Body body: BackupBlackListParameter): Call<ApiResponse<BlankModel>>

    /**
     * Shares SyncParameter with updateVersion but returns a URIResultModel instead of an empty
     * payload.
     */
    @POST("/sync")
    fun sync(@Body body: SyncParameter): Call<ApiResponse<URIResultModel>>

    @POST("/sync/version/update")
    fun updateVersion(@Body body: SyncParameter): Call<ApiResponse<BlankModel>>

    /**
     * Callers may omit the body, and Kotlin then passes a fresh BlankModel so the POST still
     * carries one.
     */
    @POST("/teacher/refresh/my/data")
    fun getMe(@Body body: BlankModel = BlankModel()): Call<ApiResponse<MeResultModel>>

    @POST("/family/teacher/query/by-child")
    fun getFamilyMembers(@Body body: Map<String, Any>): Call<ApiResponse<MemberResultModel>>

    /**
     * Takes no input, unlike the trial-record query below, which needs a Map of criteria.
     */
    @POST("/apply/teach/query/study")
    fun getApplyStudyRecords(@Body body: BlankModel = BlankModel()): Call<ApiResponse<List<CourseApplyModel>>>

    @POST("/apply/teach/query/interview")
    fun getApplyTrialRecords(@Body body: Map<String, Any>): Call<ApiResponse<List<CourseApplyModel>>>

    @POST("/coursera/teacher/teachable/query")
    fun getTeachableCourses(@Body body: BlankModel = BlankModel()): Call<ApiResponse<List<TeachableInfo>>>

    /**
     * Returns the same List<CourseGroup> type as searchCourses, so listing and search results can
     * be shown alike.
     */
    @POST("/coursera/open/query")
    fun getCourses(@Body body: GetCourseParameter): Call<ApiResponse<List<CourseGroup>>>

    @POST("/search/coursera")
    fun searchCourses(@Body body: Map<String, Any>): Call<ApiResponse<List<CourseGroup>>>

    @POST("/lesson/teacher/query/id")
    fun getLesson(@Body body: Map<String, Any>): Call<ApiResponse<LessonModel>>

    /**
     * A MutableList lets callers edit the returned appointments in place.
     */
    @POST("/lesson/preview/teacher-timetable")
    fun checkTimetable(@Body body: Map<String, Any>): Call<ApiResponse<MutableList<LessonModel.Appointment>>>

    /**
     * Overloaded with the MomentModel publish below; the argument type picks the endpoint, a
     * WorkModel posts homework.
     */
    @POST("/homework/new")
    fun publish(@Body body: WorkModel): Call<ApiResponse<CreateResultModel>>

    @POST("/lesson/teacher/ware")
    fun prepareWare(@Body body: Map<String, Any>): Call<ApiResponse<LessonModel.WareInfo>>

    @POST("/lesson/running")
    fun runningLesson(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/lesson/report/event")
    fun reportEvent(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/lesson/finished")
    fun finishLesson(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Paired with openTeaching: this posts to set-block, the other to unset-block, both with a
     * caller-built Map.
     */
    @POST("/teacher/set-block")
    fun closeTeaching(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/teacher/unset-block")
    fun openTeaching(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/teacher/set-timetable")
    fun setMyTimetable(@Body body: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * A MomentModel argument routes here rather than to the homework endpoint.
     */
    @POST("/moment/new/teacher")
    fun publish(@Body body: MomentModel): Call<ApiResponse<UpdateMomentResult>>

    /**
     * Unlike the other moment queries, this returns a MomentPageResult wrapper rather than a bare
     * list.
     */
    @POST("/moment/query/teacher/all")
    fun getAllMoments(@Body body: Map<String, Any>): Call<ApiResponse<MomentPageResult>>

    @POST("/moment/query/teacher/self")
    fun getTeacherMoments(@Body body: Map<String, Any>): Call<ApiResponse<MutableList<MomentModel>>>

    @POST("/moment/query/by-id")
    fun getMoment(@Body body: Map<String, Any>): Call<ApiResponse<MomentModel>>

    /**
     * Posts to an un-login init path; the BlankModel default keeps a body on the request.
     */
    @POST("/home/un-login/init/teacher")
    fun getMomentRank(@Body body: BlankModel = BlankModel()): Call<ApiResponse<TeacherRankResultModel>>

    @POST("/moment/query/teacher/by-rank-id")
    fun getRankMoments(@Body body: Map<String, Any>): Call<ApiResponse<MutableList<MomentModel>>>

    @POST("/search/teacher/moment")
    fun searchMoments(@Body body: Map<String, Any>): Call<ApiResponse<MutableList<MomentModel>>>

    /**
     * Reply results, like likes and shares, come back as UpdateMomentResult.
     */
    @POST("/moment/comment")
    fun commentMoment(@Body body: CommentModel): Call<ApiResponse<UpdateMomentResult>>

    /**
     * Absolute URL: Retrofit uses it as given instead of the base URL; OkHttpFactory's API client then
     * sends it to ServerSetting's host like every other call. As a GET it carries no body.
     */
    @GET("https://upload-router.example/management/file-upload/load-balancer-new/get-upload")
    fun getUploadUrl(): Call<ApiResponse<String>>

    /**
     * Paged by PageParameter, as is the finished-lesson query.
     */
    @POST("/lesson/teacher/query/waiting")
    fun getWaitingLessons(@Body body: PageParameter): Call<ApiResponse<MutableList<LessonModel>>>

    /**
     * A PUT with a default BlankModel body, so callers can call it with no arguments.
     */
    @PUT("/cancel/account")
    fun cancel(@Body body: BlankModel = BlankModel(
    )): Call<ApiResponse<BlankModel>>

    @POST("/lesson/teacher/query/finished")
    fun getFinishedLessons(@Body body: PageParameter): Call<ApiResponse<MutableList<LessonModel>>>

    @POST("/notice/teacher/query")
    fun getNotices(@Body body: GetNoticeParameter): Call<ApiResponse<List<NoticeModel>>>

    @POST("/moment/query/moment-and-comment")
    fun getMomentAndComment(@Body body: Map<String, Any>): Call<ApiResponse<MomentAndCommentResultModel>>

    /**
     * Comments and their replies use separate parameter classes but both return CommentModel
     * lists.
     */
    @POST("/moment/comment/query")
    fun getMomentComments(@Body param:GetMomentCommentsParameter): Call<ApiResponse<List<CommentModel>>>

    @POST("/moment/comment/re/query")
    fun getCommentReplies(@Body param:GetCommentRepliesParameter): Call<ApiResponse<List<CommentModel>>>

    @POST("/moment/like")
    fun likeMoment(@Body param: LikeModel): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/comment/like")
    fun likeMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/unlike")
    fun unlikeMoment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/comment/unlike")
    fun unlikeMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/moment/share")
    fun shareMoment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    /**
     * Data is declared nullable, so a successful response may still carry no description.
     */
    @POST("/lesson/query/lesson/desc")
    fun getLessonDesc(@Body param: Map<String, Any>): Call<ApiResponse<String?>>

    @POST("/complaint/moment")
    fun complaintMoment(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/moment/del-by-id")
    fun deleteMoment(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * Unlike deleteMoment, this returns an UpdateMomentResult instead of an empty payload.
     */
    @POST("/moment/comment/del-by-id")
    fun deleteMomentComment(@Body param: Map<String, Any>): Call<ApiResponse<UpdateMomentResult>>

    @POST("/account/change-phonenumber")
    fun changePhone(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    @POST("/account/update/teacher/avatar")
    fun updateAvatar(@Body param: Map<String, Any>): Call<ApiResponse<BlankModel>>

    /**
     * The only account query here with a typed parameter; the result is a single AccountModel.
     */
    @POST("/account/query/query-by-id")
    fun getAccount(@Body param: GetAccountParameter): Call<ApiResponse<AccountModel>>

    /**
     * Returns media entries as NetMediaModel, the type used by the media manager package.
     */
    @POST("/setting/teach-sample")
    fun getTeachSample(@Body param: BlankModel = BlankModel()): Call<ApiResponse<List<NetMediaModel>>>
}
