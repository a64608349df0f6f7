/*
 * Writes to Android's log: debug lines pass only while the debug flag holds, and error lines
 * always pass.
 */
package com.velrito.wittyedu.common.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log

/**
 * Log wrapper: debug lines only in a debuggable build, errors always.
 */
object L {

    private const val TAG = "WittyEdu"

    /**
     * Stays true until init reads FLAG_DEBUGGABLE, so debug lines logged before init still print.
     */
    private var debug = true

    fun init(context: Context) {
        debug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    }

    fun d(tag: String, msg: String) {
        if (debug) Log.d(tag, msg)
    }

    fun e(msg: String) {
        e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
