package com.velrito.wittyedu.manager.silenttask

/**
 * Values stored in the type column. SilentTask defaults to 0, so an unset type reads as INVALID.
 */
object SilentTaskType {

    //无效的任务
    const val INVALID = 0
    //修改用户信息
    const val UPDATE_ACCOUNT = 1
    //修改家庭信息
    const val UPDATE_FAMILY = 2
    //发表动态
    const val MOMENT = 3
    //上传作品
    const val WORK = 4
}
