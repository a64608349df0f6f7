/*
 * Reports online when lastLoginTime is less than ten minutes before the current true time; a null
 * time means offline.
 */
package com.velrito.wittyedu.model.account

import com.velrito.wittyedu.common.ext.getTrueTime

import java.util.Date

//是否在线
val AccountInfo.isOnline: Boolean
    get() {
        val old = lastLoginTime ?: return false
        val now = Date().getTrueTime()
        return now - old < 10 * 60 * 1000
    }
