package com.velrito.wittyedu.model.account

/**
 * 性别
 */
object Gender {
    /**
     * Also ChildInfo's default gender, so an unset gender reads as male.
     */
    const val MALE = 0 //男
    const val FEMALE = 1 //女
}
