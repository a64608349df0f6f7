/*
 * Gson model of a course application, holding its id, course id, status code, creation time,
 * linked course and an optional reason.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.model.course.CourseGroup

/**
 * 预约课程相关参数(课程信息或者课程申请情况)
 */
class CourseApplyModel {

    @SerializedName("_id")
    var id = ""

    @SerializedName("courseraId")
    var courseId: String? = null
    /**
     * Stays UNDEFINED (-1) when the response has no status field.
     */
    var status = Status.UNDEFINED

    var createdTime = 0L
    @SerializedName("courseraInfo")
    var course: CourseGroup? = null

    var reason: String? = null

    /**
     * Codes 0 to 2 cover study applications and 3 to 5 cover trial lessons, each as waiting,
     * passed or rejected, and 6 marks trial feedback.
     */
    object Status {
        const val UNDEFINED = -1
        const val STUDY_WAITING = 0
        const val STUDY_PASSED = 1
        const val STUDY_REJECTED = 2

        const val TRIAL_WAITING = 3
        const val TRIAL_PASSED = 4
        const val TRIAL_REJECTED = 5

        //试听课反馈
        const val TRIAL_FEEDBACK = 6
    }
}
