/*
 * Holds a feedback submission. The caller sets the content, contact and images. The app name, app
 * version, SDK level, OS release, maker and model string, and platform code 1 are filled in when
 * the object is created.
 */
package com.velrito.wittyedu.net.http.request

import android.os.Build
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName

class FeedbackParameter {
    /**
     * 源
     */
    var name:String = "witty"

    /**
     * 版本
     */
    var version:String = getAppVersionName(appContext)

    /**
     * api版本
     */
    var osVersion:String = Build.VERSION.SDK_INT.toString()

    /**
     * 系统版本
     */
    var release:String? = Build.VERSION.RELEASE

    /**
     * 型号
     */
    var model:String = Build.MANUFACTURER + " " + Build.MODEL

    /**
     * 平台
     */
    var platform: Int = 1

    /**
     * 内容
     */
    var content:String? = null

    /**
     * 联系方式
     */
    var contact:String? = null

    /**
     * 图片
     */
    var images:List<String>? = null
}
