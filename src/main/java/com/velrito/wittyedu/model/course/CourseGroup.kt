/*
 * Holds a course group deserialized with Gson, where SerializedName maps JSON keys such as
 * stageList and categoryInfo onto fields. The group has no id field of its own and takes its id
 * from its first listed course.
 */
package com.velrito.wittyedu.model.course

import com.google.gson.annotations.SerializedName

class CourseGroup {
    var name = ""
    var cover = ""
    var intro = ""
    var remark = ""
    @SerializedName("categoryInfo")
    var category = CourseModel.Category()
    @SerializedName("stageList")
    var courses: List<SampleCourseModel> = emptyList()
    /**
     * Gives an empty string when courses is empty; with several courses, the first one's id is
     * used.
     */
    val id: String
        get() {
            return courses.firstOrNull()?.id ?: ""
        }

    var level = Level.STANDARD
    var createdTime: Long=0L
    @SerializedName("classtime")
    var classTime = 0L
    @SerializedName("desc")
    var html: String? = null
    var type = 0
    var status = 0
    var comingSoon: Boolean = false
    /**
     * Int constants for the level field, which defaults to STANDARD.
     */
    object Level {
        const val STANDARD = 0
        const val THEME = 1
        const val FOUNDATION = 2
        const val MASTER = 3
        const val EXPERIMENT = 4
    }

    class SampleCourseModel {
        @SerializedName("_id")
        var id = ""
        @SerializedName("categoryInfo")
        var category = CourseModel.Category()
        @SerializedName("lessonCnt")
        var lessonCount = 0
        var createdTime=0L
    }
}
