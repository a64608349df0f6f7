/*
 * Finds the account folder from its id; sync copies another model's fields in place but keeps id,
 * dbId, createdTime and token, and shares its info object.
 */
package com.velrito.wittyedu.model.account

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAccountDir

//获取账户文件夹位置
val AccountModel.folderPath: String
    get() = appContext.getAccountDir(id).absolutePath

//同步数据
fun AccountModel.sync(info: AccountModel) {
    phone = info.phone
    type = info.type
    status = info.status
    this.info = info.info
    childInfo = info.childInfo
    teacherInfo = info.teacherInfo
    loginTime = info.loginTime
}
