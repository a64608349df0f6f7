/*
 * Adds helpers to LessonModel for the lesson's local folder, its courseware media and whether the
 * current account may enter the classroom now. The media helpers build on getAllWare, and
 * joinCheck calls inJoinTime as its final check.
 */
package com.velrito.wittyedu.model.course

import com.velrito.wittyedu.common.ext.getTrueTime
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.media.IDMediaModel
import com.velrito.wittyedu.manager.media.IDNetMediaModel
import com.velrito.wittyedu.model.account.folderPath
import java.util.Date

val LessonModel.folderPath: String
    get() {
        // Falls back to "/error" as the base when no account is current. For a lesson with id
        // "abc", this gives "<account folder>/Lesson/abc".
        return ((accountManager.currentAccount?.folderPath ?: "/error") + "/Lesson/$id")
    }

fun LessonModel.getServerWareMedias(): List<IDNetMediaModel> {
    val serverMedias = arrayListOf<IDNetMediaModel>()
    val serverWare = getAllWare()
    if (serverWare != null) {
        // Videos come before images, and text ware is left out.
        serverMedias.addAll(serverWare.videos)
        serverMedias.addAll(serverWare.images)
    }
    return serverMedias

}

fun LessonModel.getLocalWareMedias(): List<IDMediaModel> {
    return getServerWareMedias().map {
        IDMediaModel(it.id).apply {
            // An item with id "m1" and ext "mp4" maps to folderPath + "/m1.mp4". coverPath becomes
            // "" when image is null.
            filePath = this@getLocalWareMedias.folderPath + "/${it.id}.${it.ext}"
            coverPath = it.image ?: ""
            width = it.width
            height = it.height
            type = it.type
            duration = it.duration
            fileSize = it.fileSize
        }
    }
}

/**
 * Both bounds are strict. For a start time T with no end time, the result is true only while T −
 * 600000 < now < T + 3600000. Without an appointment, the result is false.
 */
fun LessonModel.inJoinTime(): Boolean {
    return appointment?.let {
        val now = Date().getTrueTime()
        val end = if (it.endTime != 0L) {
            it.endTime
        } else {
            it.startTime + 3600 * 1000
        }
        return@let now > it.startTime - 600 * 1000 && now < end
    } ?: false
}

/**
 * Returns the first failing reason as a user-facing message, or null when the lesson can be
 * joined. The checks run in order: not booked, teacher is not the current account, error status,
 * completed status, and outside the join window.
 */
fun LessonModel.joinCheck(): String? {
    if (appointment == null) {
        return "课程还没有被预约"
    }
    return appointment?.let {
        if (it.teacher.id != accountManager.currentAccount?.id) {
            return@let "预约信息已被更改"
        }
        if (status == LessonModel.Status.ERROR) {
            return@let "课程异常"
        }
        if (status == LessonModel.Status.COMPLETED) {
            return@let "课程已结束"
        }
        if (!inJoinTime()) {
            return@let "未到开课时间，教室未开放"
        }
        return@let null
    }
}
