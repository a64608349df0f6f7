package com.velrito.wittyedu.manager.room

import com.velrito.wittyedu.common.ext.getTrueTime
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.reportEvent
import com.velrito.wittyedu.view.room.vm.JoinStatus
import java.util.Date
import kotlinx.coroutines.GlobalScope

/**
 * Reports the lesson events of one side (target: LessonModel.Event.Target) through POST /lesson/report/event:
 * came late (the first ONLINE after the appointment's start), offline (each OFFLINE span, when it ends) and
 * left early (finished before the lesson's duration). Durations are in ms.
 */
class ClassRoomReporter(private val lesson: LessonModel, private val target: Int) {
    private var joined = false
    private var offlineSince = 0L

    fun report(status: JoinStatus) {
        val now = Date().getTrueTime()
        when (status) {
            JoinStatus.ONLINE -> {
                if (!joined) {
                    joined = true
                    val start = lesson.appointment?.startTime ?: 0L
                    if (start in 1 until now) send(LessonModel.Event.Type.CAME_LATE, now - start)
                }
                if (offlineSince != 0L) {
                    send(LessonModel.Event.Type.OFFLINE, now - offlineSince)
                    offlineSince = 0L
                }
            }
            JoinStatus.OFFLINE -> if (joined && offlineSince == 0L) offlineSince = now
            JoinStatus.NONE -> {}
        }
    }

    fun reportLessonFinished(classTime: Long) {
        if (classTime < lesson.duration) send(LessonModel.Event.Type.LEFT_EARLY, lesson.duration - classTime)
    }

    private fun send(type: Int, duration: Long) {
        val event = LessonModel.Event().also {
            it.createdTime = Date().getTrueTime()
            it.lessonId = lesson.id
            it.target = target
            it.reporter = accountManager.currentAccount?.id ?: ""
            it.duration = duration
            it.type = type
        }
        ApiHelper.INSTANCE.reportEvent(GlobalScope, event) {}
    }
}
