package com.velrito.wittyedu.model.account

/**
 * 认证信息, JSON key "verifyInfo" in TeacherInfo.
 */
class VerifyInfo {
    //昵称
    var nickname: String = ""

    //头像
    var avatar: String = ""

    //专业
    var major: String = ""

    //一句话介绍
    var onewords: String = ""

    //主持证
    var broadcast: String? = null

    //普通话等级: 1 一甲, 2 一乙, 3 二甲
    var mandarinlevel: Int = 0

    //教师证等级
    var broadcastlevel: Int = 0
}
