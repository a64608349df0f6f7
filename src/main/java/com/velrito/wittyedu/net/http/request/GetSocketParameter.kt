package com.velrito.wittyedu.net.http.request

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName

/**
 * 获取socket的参数
 */
class GetSocketParameter(id: String) {

    //账号
    var user = id

    //平台，统一写Android
    var platform = "Android"

    //app版本
    var appVersion = getAppVersionName(appContext)
}
