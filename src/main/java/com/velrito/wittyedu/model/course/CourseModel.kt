/*
 * Describes a course deserialized with Gson, with nested Category and Age records for its category
 * and age range. It also holds a list of stages, each with its own category and Price.
 */
package com.velrito.wittyedu.model.course

import com.google.gson.annotations.SerializedName

class CourseModel {
    @SerializedName("_id")
    var id: String = ""
    var name: String = ""
    @SerializedName("categoryInfo")
    var category = Category()
    var cover: String = ""
    var intro: String = ""
    @SerializedName("desc")
    var html: String = ""
    var remark: String = ""
    var status = 1

    var type: Int = 0
    var level: Int = 0

    var createdTime: Long = 0

    @SerializedName("stageList")
    var stages: List<Stage> = emptyList()

    class Category {
        var rank: Int = 0
        var name: String = ""
        var value: String = ""
        var icon: String = ""
        @SerializedName("child")
        var age = Age()
    }

    /**
     * Being inner, each Price needs an enclosing CourseModel instance to be created.
     */
    inner class Price {
        var original: Long = 0
        var real: Long = 0
    }

    class Age {
        var rank: Int = 0
        var name: String = ""
        var value: String = ""
        var ageStart: Long = 0L
        var ageEnd: Long = 0L
    }

    /**
     * Unlike the other models here, its fields have no defaults, so each one is a constructor
     * parameter.
     */
    data class Stage(
        @SerializedName("_id")
        var id: String,
        @SerializedName("categoryInfo")
        var category: CourseModel.Category, var price: CourseModel.Price,
        var createdTime: Long
    )
}
