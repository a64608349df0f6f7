/*
 * Shows remark, except that a one-course group with an empty remark shows that course's age name.
 */
package com.velrito.wittyedu.model.course

val CourseGroup.displayStage: String?
    get() = if (courses.size == 1 && remark.isEmpty()) {
        courses.firstOrNull()?.category?.age?.name
    } else {
        remark
    }
