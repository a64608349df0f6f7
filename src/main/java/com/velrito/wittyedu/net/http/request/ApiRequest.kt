/*
 * Gathers the app version, OS release, corrected time and token into fields when the object is
 * built, then optionally packs a parameter string into data.
 */
package com.velrito.wittyedu.net.http.request

import android.os.Build
import com.velrito.api_tools.SZAPITool
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName
import com.velrito.wittyedu.common.ext.getTrueTime
import java.util.Date

class ApiRequest
{
    val appVersion: String = getAppVersionName(appContext)
    val osVersion = Build.VERSION.RELEASE
    val appId: String = "com.velrito.teacher"
    val timestamp: Long = Date().getTrueTime()
    val platform: String = "android"
    val token = SZAPITool.token()
    val data: String

    constructor()
    {
        data = ""
    }

    constructor(parameters:String) {
        // Property initializers run before this body, so timestamp and the other fields are
        // already set when they are packed here.
        data =
            SZAPITool.packaging(timestamp, arrayOf(parameters, appVersion, osVersion, appId, platform))
    }
}
