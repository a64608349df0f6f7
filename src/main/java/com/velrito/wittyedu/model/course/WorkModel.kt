/*
 * Homework record mapped by Gson, with "_id" bound to id. It is tied to a lesson through lessonId
 * and a nested Lesson summary, and its attached media are held in contents.
 */
package com.velrito.wittyedu.model.course

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.manager.media.NetMediaModel

class WorkModel {
    class Lesson {
        var courseId = ""
        var courseName = ""
        var lessonName = ""
        var stage = ""
    }

    @SerializedName("_id")
    var id = ""

    var lessonId = ""
    var createdTime = 0L
    var teacher = ""
    var teacherName = ""
    var child = ""
    var contents = arrayListOf<NetMediaModel>()
    var lesson = Lesson()
}
