/*
 * Holds one lesson as Gson maps it from server JSON, where the SerializedName annotations bind
 * server keys such as "_id", "courseraId" and "teaching" to the Kotlin field names. Nested types
 * carry the receiver, the courseware, the booked appointment and reported events. Status and Type
 * hold the constants that the status and type fields take. getAllWare is the only logic here: it
 * merges typed defaultWare items with the ware block's lists, and LessonModelExt builds its media
 * lists on top of it.
 */
package com.velrito.wittyedu.model.course

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.manager.media.IDNetMediaModel
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.account.AccountModel
import java.util.UUID

class LessonModel {
    object Status {
        //等待开始
        const val WAITING = 0
        //正在进行
        const val RUNNING = 1
        //已完成
        const val COMPLETED = 2

        //错误
        const val ERROR = -2
    }

    object Type {
        const val LESSON = "lesson"
        const val INTERVIEW = "interview"
    }

    class Receiver {
        var familyId = ""
        @SerializedName("receiver")
        var child = AccountModel()
    }


    @SerializedName("_id")
    var id = ""
    @SerializedName("lessonUniqueId")
    var uniqueId = ""
    var index = 0
    var name = ""
    var orderId = ""
    /**
     * Holds a Status constant.
     */
    var status = 0
    var createdTime = 0L
    var finishedTime = 0L

    @SerializedName("receiverInfo")
    var receiver = Receiver()
    @SerializedName("courseraId")
    var courseId = ""
    @SerializedName("courseraName")
    var courseName = ""
    @SerializedName("categoryInfo")
    var category = CourseModel.Category()
    /**
     * Mixed media items, which getAllWare sorts into images, videos or texts by their type.
     */
    var defaultWare: List<IDNetMediaModel>? = null

    @SerializedName("ware")
    var wareInfo: WareInfo? = null

    class WareInfo() {
        data class Ware(
            var videos: ArrayList<IDNetMediaModel> = ArrayList(),
            var images: ArrayList<IDNetMediaModel> = ArrayList(),
            var texts: List<String> = listOf()
        )

        @SerializedName("_id")
        var id = ""
        var createdTime = 0L
        var courseraId = ""
        var lessonUniqueId = ""
        var ware = Ware()
    }

    @SerializedName("teaching")
    var appointment: Appointment? = null
    @SerializedName("_homeworkInfo")
    var work: WorkModel? = null
    var records: List<NetMediaModel>? = null
    var events: List<Event> = listOf()

    var runningTime = 0L
    @SerializedName("classtime")
    var duration = 0L

    /**
     * When defaultWare is null, this returns wareInfo?.ware unchanged, which may itself be null or
     * hold empty lists. Otherwise it builds new lists, and items of any type not matched below are
     * dropped. For example, defaultWare holding one type 3 item and one type 1 item, plus a ware
     * block with two videos, gives three videos (the default one first) and one image.
     */
    fun getAllWare(): WareInfo.Ware? {
        return if (defaultWare != null) {
            val texts = java.util.ArrayList<String>()
            val images = arrayListOf<IDNetMediaModel>()
            val videos = arrayListOf<IDNetMediaModel>()

            // 媒体类型：1、2 图片，3 视频，6 文本
            defaultWare!!.forEach {
                when (it.type) {
                    1, 2 -> {
                        images.add(it)
                    }
                    3 -> {
                        videos.add(it)
                    }
                    6 -> {
                        texts.add(it.text!!)
                    }
                }
            }

            // Appending after the loop keeps defaultWare entries ahead of the ware block's entries
            // in every list.
            texts.addAll(wareInfo?.ware?.texts ?: listOf())
            images.addAll(wareInfo?.ware?.images ?: listOf())
            videos.addAll(wareInfo?.ware?.videos ?: listOf())

            // Returns null instead of an empty Ware, so callers can test for absence with a single
            // null check.
            if (texts.isEmpty() && images.isEmpty() && videos.isEmpty()) {
                null
            } else {
                WareInfo.Ware().apply {
                    this.texts = texts
                    this.images = images
                    this.videos = videos
                }
            }
        } else {
            wareInfo?.ware
        }
    }

    class Event {
        object Type {
            const val NONE = 0
            const val CAME_LATE = 1
            const val LEFT_EARLY = 2
            const val OFFLINE = 3
        }

        object Target {
            const val STUDENT = 0
            const val TEACHER = 1
        }

        @SerializedName("_id")
        var id = UUID.randomUUID().toString()
        var createdTime = 0L
        var lessonId = ""
        var target = 0
        var reporter = ""
        var duration = 0L
        var type = 0
    }

    /**
     * Holds a Type constant and starts as LESSON.
     */
    var type = Type.LESSON

    class Appointment {
        @SerializedName("roomId")
        var room = "0"
        var teacher = AccountModel()
        @SerializedName("startTS")
        var startTime = 0L
        @SerializedName("endTS")
        var endTime = 0L
    }
}
