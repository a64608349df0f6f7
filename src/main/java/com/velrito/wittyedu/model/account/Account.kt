/*
 * Holds an account row whose info, child and teacher data are stored as JSON strings; toModel
 * parses them back into an AccountModel, the reverse of AccountModel.toEntity.
 */
package com.velrito.wittyedu.model.account

import com.velrito.wittyedu.common.ext.fromJson

data class Account(
    var dbId: Long = 0,
    //账号
    var id: String,
    //手机号
    var phone: String,
    //个人信息,json字符串
    var info: String?,
    //孩子信息,json字符串
    var childInfo: String?,
    //教师信息,json字符串
    var teacherInfo: String?,
    //注册时间
    var createdTime: Long,
    //登录/同步时间
    var loginTime: Long,
    //账户类型
    var type: Int,
    //账户状态
    var status: Int
) {
    fun toModel(): AccountModel = AccountModel().also {
        it.dbId = dbId
        it.id = id
        it.phone = phone
        // A null info string still gives an empty AccountInfo, while missing child or teacher data
        // stays null.
        it.info = info?.fromJson(AccountInfo::class.java) ?: AccountInfo()
        it.childInfo = childInfo?.fromJson(ChildInfo::class.java)
        it.teacherInfo = teacherInfo?.fromJson(TeacherInfo::class.java)
        it.createdTime = createdTime
        it.loginTime = loginTime
        it.type = type
        it.status = status
    }
}
