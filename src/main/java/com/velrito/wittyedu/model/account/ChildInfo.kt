package com.velrito.wittyedu.model.account

/**
 * 孩子相关数据
 */

class ChildInfo {
    //账号
    var id: String = ""

    //头像
    var avatar: String = ""

    //名字
    var name: String = ""

    //性别
    var gender: Int = Gender.MALE

    //生日
    var birthday: Long = 0
}
