// Stands in for Bugly's crash reporter (com.tencent.bugly:crashreport, a crash-reporting service). The served
// library reports to its own servers at start and ends the JVM from its crash handler, so under Robolectric, the
// app's host here, this plain stand-in takes its place: it accepts the start call and reports nothing.
package com.tencent.bugly.crashreport

import android.content.Context

object CrashReport {
    @JvmStatic
    fun initCrashReport(context: Context, appId: String, debug: Boolean) {
    }
}
