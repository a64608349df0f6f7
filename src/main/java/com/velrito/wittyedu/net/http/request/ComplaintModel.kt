/*
 * Holds a complaint report: the complaint type, the target type and target id, plus contact, text,
 * screenshots, messages and involved users. App version and device details are filled in from the
 * running device when the object is created. The nested objects give the integer codes for
 * complaint types and target types. ComplaintType also lists its codes and maps each one to a
 * Chinese label.
 */
package com.velrito.wittyedu.net.http.request

import android.os.Build
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getAppVersionName
import com.velrito.wittyedu.model.chat.MessageModel

class ComplaintModel {
    /**
     * 源
     */
    var name:String = "witty"

    /**
     * 投诉类型
     */
    var type:Int = ComplaintType.OTHER

    /**
     * 被投诉对象类型
     */
    var targetType:Int = TargetType.USER

    /**
     * 被投诉对象id
     */
    var target:String = ""

    /**
     * 联系方式
     */
    var contact:String? = null

    /**
     * 内容
     */
    var content:String? = null

    /**
     * 聊天记录图片
     */
    var images:List<String>? = null

    /**
     * 聊天记录详情
     */
    var messages:List<MessageModel>? = null

    /**
     * 涉及用户
     */
    var userList:List<String>? = null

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
    var platform:Int = 1

    /**
     * Codes run from 0 to 6 in a fixed order, and OTHER is the default for a new complaint.
     */
    object ComplaintType {
        const val AD: Int = 0
        const val PORNOGRAPHY: Int = 1
        const val ILLEGAL: Int = 2
        const val SPREAD: Int = 3
        const val INFRINGEMENT: Int = 4
        const val PLAGIARISM: Int = 5
        const val OTHER: Int = 6

        /**
         * Returns all seven codes in ascending order, from 0 through 6.
         */
        fun enums(): List<Int> {
            return listOf(AD, PORNOGRAPHY, ILLEGAL, SPREAD, INFRINGEMENT, PLAGIARISM, OTHER)
        }

        /**
         * Any code outside 0 to 5 falls to the else label, including OTHER and unknown values such
         * as 99.
         */
        fun desc(type: Int): String {
            return when (type) {
                AD -> "广告营销"
                PORNOGRAPHY -> "淫秽色情"
                ILLEGAL -> "违法有害"
                SPREAD -> "传播谣言"
                INFRINGEMENT -> "侵权（侵犯名誉、商誉等）"
                PLAGIARISM -> "内容抄袭/盗用"
                else -> "其他"
            }
        }
    }

    /**
     * Codes 0 to 5 say what the target id refers to, and USER is the default.
     */
    object TargetType {
        const val USER:Int = 0
        const val CIRCLE:Int = 1
        const val INTEREST:Int = 2
        const val MOMENT:Int = 3
        const val VISION:Int = 4
        const val MESSAGE:Int = 5
    }
}
