package com.velrito.wittyedu.common.ext

import com.instacart.library.truetime.TrueTime
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * This device time corrected by the NTP offset once TrueTime is initialised; the device time
 * before that.
 */
fun Date.getTrueTime(): Long =
    if (TrueTime.isInitialized()) time + (TrueTime.now().time - System.currentTimeMillis()) else time

/**
 * Epoch ms formatted with [pattern].
 */
fun Long.toTime(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(Date(this))

/**
 * Day label written before "HH:mm": "今天 ", "昨天 ", "MM-dd " within this year, else "yyyy-MM-dd ".
 */
fun Long.toTimePeriod(): String {
    val now = Calendar.getInstance().apply { timeInMillis = Date().getTrueTime() }
    val then = Calendar.getInstance().apply { timeInMillis = this@toTimePeriod }
    val yesterday = (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
    return when {
        sameDay(then, now) -> "今天 "
        sameDay(then, yesterday) -> "昨天 "
        then.get(Calendar.YEAR) == now.get(Calendar.YEAR) -> toTime("MM-dd ")
        else -> toTime("yyyy-MM-dd ")
    }
}

/**
 * Milliseconds as "mm:ss".
 */
fun Long.toDuration(): String {
    val seconds = this / 1000
    return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
}

/**
 * Full years from this birthday to now, as "n岁".
 */
fun Date.toAge(): String {
    val now = Calendar.getInstance().apply { timeInMillis = Date().getTrueTime() }
    val birth = Calendar.getInstance().apply { time = this@toAge }
    var age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR)
    val month = now.get(Calendar.MONTH) - birth.get(Calendar.MONTH)
    if (month < 0 || (month == 0 && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) age--
    return "${age.coerceAtLeast(0)}岁"
}

fun Date.isToday(): Boolean {
    val now = Calendar.getInstance().apply { timeInMillis = Date().getTrueTime() }
    return sameDay(Calendar.getInstance().apply { time = this@isToday }, now)
}

private fun sameDay(a: Calendar, b: Calendar): Boolean =
    a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR)
