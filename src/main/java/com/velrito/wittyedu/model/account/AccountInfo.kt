package com.velrito.wittyedu.model.account

/**
 * Stored as JSON text in Account.info by AccountModel.toEntity.
 */
class AccountInfo {
    //姓名
    var name: String = ""

    //头像
    var avatar: String = ""

    //封面
    var cover: String = ""

    //个性签名
    var sign: String? = null

    //最后登录时间
    var lastLoginTime: Long? = null
}
