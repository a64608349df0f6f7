/*
 * Runs one lesson's classroom session: starting and leaving it on the server, and tracking pause
 * time, class time and recording time. Every timer and counter is a property that reads and writes
 * an MMKV store named after the current account id, under a key that includes the lesson id, so
 * values survive a new instance for the same lesson. A stored zero means not started, not paused
 * or not recording. Class time is wall time since roomStartTime minus all pause time. Pausing and
 * recording each need a started room and exclude each other. Server results are handed back on the
 * main dispatcher.
 */
package com.velrito.wittyedu.view.room.vm

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.getTrueTime
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.media.MediaDownloader
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.finishLesson
import com.velrito.wittyedu.net.http.getFamilyMembers
import com.velrito.wittyedu.net.http.getLesson
import com.velrito.wittyedu.net.http.response.MemberResultModel
import com.velrito.wittyedu.net.http.runningLesson
import com.tencent.mmkv.MMKV
import java.util.Date
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus

/**
 * Construction copies lesson.runningTime into the stored roomStartTime and starts loading family
 * members, so a lesson returned by getCurrentLesson keeps its start time.
 */
class ClassRoomVM(val lesson: LessonModel) {
    companion object {
        /**
         * Posted on the default EventBus once leave succeeds.
         */
        const val EVENT_END_CLASS_CHANGED = "event_end_class_changed"

        // 最大暂停时间, 10分钟.
        private const val MAX_PAUSE_TIME = 600_000L

        // 最大录制时间, 5分钟.
        private const val MAX_RECORD_TIME = 300_000L

        /**
         * Stores the lesson as JSON under one fixed key in the account's store, or null to clear
         * it; start sets it and leave clears it.
         */
        private fun setCurrentLesson(lesson: LessonModel?) {
            val id = accountManager.currentAccount?.id ?: "error"
            val mmkv = MMKV.mmkvWithID(id)
            mmkv.encode("ClassRoomVM/currentLesson", if (lesson != null) lesson.toJson() else null)
        }

        /**
         * Returns null when nothing decodes from that key, because fromJson is only called through
         * ?. on the stored string.
         */
        fun getCurrentLesson(): LessonModel? {
            val id = accountManager.currentAccount?.id ?: "error"
            val mmkv = MMKV.mmkvWithID(id)
            return mmkv.decodeString("ClassRoomVM/currentLesson")?.fromJson(LessonModel::class.java)
        }

        /**
         * Hands success the loaded lesson on the main dispatcher; otherwise failure gets the API
         * error's description, or ApiError.UNKNOWN's when the result carries none.
         */
        fun load(scope: CoroutineScope, lessonId: String,  success: (LessonModel)->Unit, failure: (String)->Unit) {
            ApiHelper.INSTANCE.getLesson(scope, lessonId) {
                withContext(Dispatchers.Main) {
                    val lesson = it.success
                    if (lesson != null) {
                        success(lesson)
                    } else {
                        failure(it.failure?.localizedDescription ?: ApiError.UNKNOWN.localizedDescription)
                    }
                }
            }
        }
    }

    /**
     * Opened on first use, so the account id is read once per instance, not on each access.
     */
    private val mmkv by lazy {
        val id = accountManager.currentAccount?.id ?: "error"
        MMKV.mmkvWithID(id)
    }
    /**
     * Raised by one on every startRecording call, including a call made while a recording is
     * already running.
     */
    var recordCount: Int
        get() = mmkv.decodeInt("ClassRoomVM/${lesson.id}/record_count", 0)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/record_count", value) }
    var recordSuccessCount: Int
        get() = mmkv.decodeInt("ClassRoomVM/${lesson.id}/record_success_count", 0)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/record_success_count", value) }
    /**
     * Time value taken when the current pause began, or 0 when not paused.
     */
    private var pauseStartTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/pause_start_time", 0L)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/pause_start_time", value) }
    /**
     * Sum of finished pause intervals only; an open pause is added in pauseTime().
     */
    private var pauseTotalTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/pause_total_time", 0L)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/pause_total_time", value) }
    val isPaused: Boolean get() = pauseStartTime != 0L
    /**
     * Set by init from lesson.runningTime and by runningLesson after the server accepts the start.
     */
    var roomStartTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/room_start_time", 0L)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/room_start_time", value) }
    val isStarted: Boolean get() = roomStartTime != 0L
    /**
     * 0 means not recording; startRecording sets it and stopRecording clears it.
     */
    private var recordStartTime: Long
        get() = mmkv.decodeLong("ClassRoomVM/${lesson.id}/record_start_time", 0L)
        set(value) { mmkv.encode("ClassRoomVM/${lesson.id}/record_start_time", value) }
    val isRecording: Boolean get() = recordStartTime != 0L

    /**
     * Falls back to 0 when the lesson has no appointment.
     */
    private val defaultStartTime by lazy { lesson.appointment?.startTime ?: 0L }
    private val defaultFinishTime by lazy { lesson.appointment?.endTime ?: 0L }

    /**
     * Both conditions must hold: class time net of pauses has reached lesson.duration, which is
     * compared directly with classTime's milliseconds, and the current time has passed the
     * appointment end. With no appointment, the end is 0, so only the duration check matters.
     */
    val timeToFinish: Boolean get() = classTime() >= lesson.duration && Date().getTrueTime() >= defaultFinishTime

    var members: List<MemberResultModel.Member> = listOf()

    init {
        roomStartTime = lesson.runningTime
        loadMembers()
    }

    /**
     * 开始上课
     */
    fun start(scope: CoroutineScope, success: ()->Unit, failure: (String)->Unit) {
        // If the room has already started, runningLesson calls back at once without a server call.
        // Either way the start time is copied onto the lesson and the lesson is saved as current.
        runningLesson(scope, lesson.id, {
            lesson.runningTime = roomStartTime
            setCurrentLesson(lesson)
            success()
        }) {
            failure(it)
        }
    }

    /**
     * 离开上课
     */
    fun leave(
        scope: CoroutineScope,
        success: () -> Unit,
        failure: (String) -> Unit
    ) {
        // A LESSON_OVER error also reaches this block, so the current lesson is cleared and the
        // event posted in that case too.
        finishLesson(scope, lesson.id, {
            setCurrentLesson(null)
            EventBus.getDefault().post(Event(EVENT_END_CLASS_CHANGED))
            success()
        }) {
            failure(it)
        }
    }

    /**
     * 暂停时间
     */
    fun pause(completion: (String?)->Unit) {
        if (!isStarted) {
            completion("还未开始上课不能暂停时间，稍后再试!")
            return
        }

        // More than 500 ms of the 10-minute budget must be left; the budget counts the pause that
        // is already open.
        if (remainingPauseTime() > 500) {
            if (!isRecording) {
                // Pausing again while paused keeps the first start time, so the open interval is
                // not cut short.
                if (!isPaused) pauseStartTime = Date().getTrueTime()
                completion(null)
            } else {
                completion("正在录制不能暂停时间")
            }
        } else {
            completion("超过本堂课暂停时间限制无法暂停")
        }
    }

    /**
     * 恢复时间
     */
    fun resume() {
        // Moves the open interval into the total. For example, a pause started at 10,000 and
        // resumed at 70,000 adds 60,000 ms.
        if (pauseStartTime != 0L) {
            val elapsed = Date().getTrueTime() - pauseStartTime
            pauseTotalTime += elapsed
        }
        pauseStartTime = 0L
    }

    fun remainingPauseTime(): Long {
        // Clamped at zero; for example, 650,000 ms of pauses gives 0, not -50,000.
        return max(MAX_PAUSE_TIME - pauseTime(), 0L)
    }

    private fun pauseTime(): Long {
        if (pauseStartTime != 0L) {
            val elapsed = Date().getTrueTime() - pauseStartTime
            return pauseTotalTime + elapsed
        }
        return pauseTotalTime
    }

    /**
     * Shows minutes and seconds; for example, 125,000 ms gives "02:05".
     */
    fun pauseTimeStr(): String {
        val seconds = pauseTime() / 1000
        val min = "%02d".format(seconds / 60)
        val sec = "%02d".format(seconds % 60)
        return "$min:$sec"
    }

    /**
     * 上课时间
     */
    fun classTime(): Long {
        // For example, with now at 1,000,000, start at 100,000 and pauses totalling 200,000, the
        // result is 700,000. When the room has not started, roomStartTime is 0, so the start of
        // the clock is used.
        return max(Date().getTrueTime() - pauseTime() - roomStartTime, 0L)
    }

    fun classTimeStr(): String {
        val seconds = classTime() / 1000
        // Under a minute it shows seconds; above that it shows whole minutes, rounded down, so 150
        // s gives "2分钟".
        if (seconds < 60) {
            return "${seconds}秒"
        }
        return "${seconds / 60}分钟"
    }

    /**
     * 录制时间
     */
    private fun recordTime(): Long {
        return if (recordStartTime != 0L) {
            Date().getTrueTime() - recordStartTime
        } else {
            0L
        }
    }

    fun recordTimeStr(): String {
        val seconds = recordTime() / 1000
        val min = "%02d".format(seconds / 60)
        val sec = "%02d".format(seconds % 60)
        return "$min:$sec"
    }

    fun remainingRecordTime(): Long {
        // Only reports the 5-minute budget; recording is not stopped here when the budget reaches
        // 0.
        return max(MAX_RECORD_TIME - recordTime(), 0L)
    }

    /**
     * 开始录制
     */
    fun startRecording(completion: (String?)->Unit) {
        // There is no isRecording check, so a second call restarts the recording clock and counts
        // again.
        if (isStarted) {
            if (!isPaused) {
                recordStartTime = Date().getTrueTime()
                recordCount++
                completion(null)
            } else {
                completion("课程已暂停不能录制!")
            }
        } else {
            completion("还未开始上课不能录制，稍后再试!")
        }
    }

    /**
     * 停止录制
     */
    fun stopRecording() {
        // Only clears the clock; recordCount and recordSuccessCount stay as they are.
        recordStartTime = 0L
    }

    private fun runningLesson(scope: CoroutineScope, lessonId: String,  success: ()->Unit, failure: (String)->Unit) {
        // An empty id fails at once, with no server call.
        if (lessonId.isEmpty()) {
            failure("课程ID不能为空")
        } else if (isStarted) {
            success()
        } else {
            ApiHelper.INSTANCE.runningLesson(scope, lessonId) {
                withContext(Dispatchers.Main) {
                    if (it.isSuccess) {
                        // The start time is taken locally once the server reply arrives.
                        roomStartTime = Date().getTrueTime()
                        success()
                    } else {
                        failure(it.failure?.localizedDescription ?: ApiError.UNKNOWN.localizedDescription)
                    }
                }
            }
        }
    }

    private fun finishLesson(scope: CoroutineScope, lessonId: String,  success: ()->Unit, failure: (String)->Unit) {
        if (lessonId.isEmpty()) {
            failure("课程ID不能为空")
        } else {
            ApiHelper.INSTANCE.finishLesson(scope, lessonId) {
                withContext(Dispatchers.Main) {
                    if (it.isSuccess) {
                        success()
                    } else if (it.failure?.code == ApiError.LESSON_OVER.code) {
                        success()
                    } else {
                        failure(it.failure?.localizedDescription ?: ApiError.UNKNOWN.localizedDescription)
                    }
                }
            }
        }
    }

    /**
     * 下载课程相关课件和媒体
     */
    fun downloadWare(completion: (Boolean, String?)->Unit) {
        MediaDownloader.INSTANCE.prepareLesson(lesson) {
            DispatchQueue.main.post {
                // The callback value is the number of failed files; any value above 0 is reported
                // as a failure with that count.
                if (it > 0) {
                    completion(false, "${it}个课件下载失败")
                } else {
                    completion(true, null)
                }
            }
        }
    }

    private fun loadMembers() {
        // Runs in GlobalScope, so it is not tied to the caller's scope. members stays empty until
        // the reply arrives, and a failed reply sets it to an empty list.
        ApiHelper.INSTANCE.getFamilyMembers(GlobalScope, lesson.receiver.child.id) {
            withContext(Dispatchers.Main){
                members = it.success?.members ?: listOf()
            }
        }
    }
}
