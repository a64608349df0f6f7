/*
 * Looks up, prunes and copies Timetable elements. getElement matches by calendar date,
 * getElementByDay matches by weekday for auto-repeat mode, clearOldTimetable drops past dates in
 * manual mode, and copy builds a separate table.
 */
package com.velrito.wittyedu.model.account

import com.velrito.wittyedu.common.ext.toTime

import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * 获取指定日期的时间表
 */
fun Timetable.getElement(date: Long): Timetable.Element? {
    // Compares the yyyy-MM-dd toTime results of both values and returns the first match, or null.
    return element.firstOrNull { it.date.toTime("yyyy-MM-dd") == date.toTime("yyyy-MM-dd") }
}

/**
 * 获取指定星期的时间表(使用于自动重复模式)
 */
fun Timetable.getElementByDay(day: Int): Timetable.Element? {
    return element.firstOrNull { it.day == day }
}

/**
 * 清除手动模式中无用的时间表信息(过期的)
 */
fun Timetable.clearOldTimetable() {
    if (autoRepeat) return
    val now = Calendar.getInstance()
    val year = now.get(Calendar.YEAR)
    // Calendar.MONTH counts from 0, so March (2) becomes 3 before the date string is built.
    val month = now.get(Calendar.MONTH) + 1
    val day = now.get(Calendar.DAY_OF_MONTH)
    val midnight = SimpleDateFormat("yyyy-MM-dd").parse("$year-$month-$day")
    // today is local midnight in milliseconds, and only elements dated before it are removed, so
    // today's element stays.
    val today = midnight?.time ?: 0L
    element.removeAll { it.date < today }
}

/**
 * 复制时间表, 忽略没有时间段的日期
 */
fun Timetable.copy(): Timetable {
    val timetable = Timetable()
    timetable.autoRepeat = autoRepeat
    timetable.skipHoliday = skipHoliday
    timetable.clock = clock
    val element = arrayListOf<Timetable.Element>()
    this.element.forEach { it ->
        if (it.piece.isNotEmpty()) {
            element.add(Timetable.Element().also { temp ->
                temp.date = it.date
                temp.day = it.day
                temp.piece = arrayListOf<Int>().also { pieces ->
                    pieces.addAll(it.piece)
                }
            })
        }
    }
    timetable.element = element
    return timetable
}
