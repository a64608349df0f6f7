package com.velrito.wittyedu.net.http.request

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName

/**
 * 同步的参数
 */
class SyncParameter(var coordinates: List<Double>? = null) {

    //平台，统一写android
    var platform = "android"

    //app版本
    var appVersion = getAppVersionName(appContext)

}
