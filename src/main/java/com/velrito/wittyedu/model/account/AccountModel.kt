/*
 * Holds an account in the form exchanged as JSON through Gson, with _id and user as the keys for
 * id and phone. toEntity turns it into an Account for storage by writing the nested info objects
 * as JSON strings. Type and Status hold the integer codes, and new models default to TEACHER and
 * ENABLE.
 */
package com.velrito.wittyedu.model.account

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.common.ext.toJson

/**
 * 账号模型类, 用于JSON转换
 */
class AccountModel {
    /**
     * The transient fields dbId and loginTime are left out of JSON and move only through toEntity
     * and toModel.
     */
    @Transient
    var dbId: Long = 0

    //账号
    @SerializedName("_id")
    var id: String = ""

    //手机号
    @SerializedName("user")
    var phone: String = ""

    //个人信息
    var info: AccountInfo = AccountInfo()

    //孩子信息
    var childInfo: ChildInfo? = null

    //教师信息
    var teacherInfo: TeacherInfo? = null

    //注册时间
    var createdTime: Long = 0

    //登录/同步时间
    @Transient
    var loginTime: Long = 0

    //登录Token
    var token: String? = null

    //账户类型
    var type: Int = Type.TEACHER

    //账户状态
    var status: Int = Status.ENABLE

    //账户类型
    object Type {
        const val VIRTUAL = -1
        const val NORMAL = 0
        const val YOUNGER = 1
        const val TEACHER = 2
    }

    //禁用/启用状态
    object Status {
        const val DISABLE = 0
        const val ENABLE = 1
    }

    constructor()
    constructor(
        phone: String, name: String, avatar: String, cover: String
    ) {
        this.phone = phone
        this.info.also { info ->
            info.name = name
            info.avatar = avatar
            info.cover = cover
        }
    }

    fun toEntity(): Account = Account(
        dbId, id, phone, info.toJson(), childInfo?.toJson(),
        teacherInfo?.toJson(), createdTime, loginTime, type, status
    )
}
