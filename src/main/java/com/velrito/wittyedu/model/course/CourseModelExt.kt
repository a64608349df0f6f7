/*
 * Shows remark when there is more than one stage; otherwise the sole stage's age name, or null
 * when there are no stages.
 */
package com.velrito.wittyedu.model.course

val CourseModel.displayStage: String?
    get() = if (stages.count() > 1) {
        remark
    } else {
        stages.firstOrNull()?.category?.age?.name
    }
