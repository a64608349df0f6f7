/*
 * Holds a notice as Gson reads it, with server names such as "_id" and "triggerTime", plus
 * local-only state marked transient. That state is dbId, dbIO, the data cache and readChanged.
 * Assigning isRead calls readChanged with the new value unless dbIO is true, which Notice.toModel
 * uses while loading. toEntity flattens extra and flow back to JSON strings. lesson and moment
 * parse extra into a typed model, chosen by notice type, and cache it in data.
 */
package com.velrito.wittyedu.model.notice

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.moment.MomentModel
import kotlin.properties.Delegates

class NoticeModel {
    // 本地数据库 ID
    @Transient
    var dbId: Long = 0

    // 为 true 时修改 isRead 不回调 readChanged
    @Transient
    var dbIO: Boolean = false

    @SerializedName("_id")
    var id: String = ""

    // 触发时间
    @SerializedName("triggerTime")
    var createdTime: Long = 0

    // 由 extra 解析出的数据缓存，见 lesson / moment
    @Transient
    var data: Any? = null

    /**
     * Holds one of the Type constants below; lesson and moment choose what to parse by it.
     */
    var type: Int = 0

    var sender: String = ""

    var target: String = ""

    var title: String? = null

    var content: String = ""

    var outTitle: String? = null

    var outContent: String? = null

    var extra: JsonElement? = null

    var url: String? = null

    var sound: String = ""

    /**
     * Holds Flow constants; stored as a JSON array string by toEntity.
     */
    var flow: ArrayList<Int> = ArrayList()

    // 标识是否已经阅读
    @delegate:Transient
    var isRead: Boolean by Delegates.observable(true) { _, _, new ->
        if (!dbIO) readChanged?.invoke(new)
    }

    /**
     * Receives each new isRead value; while null, read changes are simply not reported.
     */
    @Transient
    var readChanged: ((Boolean) -> Unit)? = null

    object Type {
        const val OTHER = 0
        const val LIKE = 27
        const val COMMENT = 23
        const val EVALUATE = 12
        const val LESSON_REMIND = 6
        const val LESSON_APPOINTMENT_CREATE = 26
        const val LESSON_APPOINTMENT_CANCEL = 4
        const val LESSON_APPOINTMENT_UPDATE = 5
        const val LESSON_NO_WORK = 17
        const val MOMENT_COMPLAINT = 9
        const val VERIFY_PASS = 31
        const val VERIFY_REJECT = 19
        const val APPLY_STUDY_PASS = 8
        const val APPLY_STUDY_REJECT = 28
        const val INTERVIEW_PASS = 7
        const val INTERVIEW_REJECT = 29
        const val SCORE_CHANGE = 18
        const val BACKGROUND_PUSH = 30
        /**
         * Every Type constant, 18 values in all.
         */
        val ALL = listOf(
            OTHER, LIKE, COMMENT, EVALUATE, LESSON_REMIND, LESSON_APPOINTMENT_CREATE,
            LESSON_APPOINTMENT_CANCEL, LESSON_APPOINTMENT_UPDATE,
            LESSON_NO_WORK, MOMENT_COMPLAINT, VERIFY_PASS, VERIFY_REJECT,
            APPLY_STUDY_PASS, APPLY_STUDY_REJECT, INTERVIEW_PASS, INTERVIEW_REJECT,
            SCORE_CHANGE, BACKGROUND_PUSH
        )
        /**
         * ALL without LIKE, COMMENT, EVALUATE and LESSON_REMIND, 14 values.
         */
        val OTHERS = listOf(
            OTHER, LESSON_APPOINTMENT_CREATE,
            LESSON_APPOINTMENT_CANCEL, LESSON_APPOINTMENT_UPDATE,
            LESSON_NO_WORK, MOMENT_COMPLAINT, VERIFY_PASS, VERIFY_REJECT,
            APPLY_STUDY_PASS, APPLY_STUDY_REJECT, INTERVIEW_PASS, INTERVIEW_REJECT,
            SCORE_CHANGE, BACKGROUND_PUSH
        )
    }

    object Flow {
        const val SOCKET = 1
        const val SMS = 2
        const val SYSTEM = 3
    }

    object Sound {
        const val RING = 0
        const val SILENT = 2
    }

    /**
     * Inverse of Notice.toModel: dbId is carried over so the stored row keeps its identity, and a
     * null extra stays null.
     */
    fun toEntity(): Notice {
        return Notice(
            dbId,
            id,
            createdTime,
            type,
            sender, target, title, content, outTitle, outContent,
            extra?.toJson(),
            url, sound, flow.toJson(), isRead
        )
    }
}

fun NoticeModel.lesson(): LessonModel? {
    // If data already holds a different type, such as a MomentModel, the cast gives null and no
    // parse runs because data is non-null, so null is returned.
    var model: LessonModel? = data as? LessonModel
    // Parses extra only for lesson notice types and only while data is null, then caches the
    // result in data, which later calls return. Other types return null.
    if (type in listOf(
            NoticeModel.Type.LESSON_REMIND,
            NoticeModel.Type.LESSON_APPOINTMENT_CREATE,
            NoticeModel.Type.LESSON_APPOINTMENT_UPDATE,
            NoticeModel.Type.LESSON_APPOINTMENT_CANCEL
        ) && data == null) {
        // With a null extra, data stays null, so the next call tries again.
        model = extra?.fromJson(LessonModel::class.java)
        data = model
    }
    return model
}

fun NoticeModel.moment(): MomentModel? {
    var model: MomentModel? = data as? MomentModel
    // Same caching as lesson, but only for LIKE and COMMENT; a LESSON_REMIND notice returns null
    // here.
    if (type in listOf(NoticeModel.Type.LIKE, NoticeModel.Type.COMMENT) && data == null) {
        model = extra?.fromJson(MomentModel::class.java)
        data = model
    }
    return model
}

/**
 * Formats createdTime as month-day hour:minute with no year, through toTime.
 */
fun NoticeModel.showTime(): String = createdTime.toTime("MM-dd HH:mm")
