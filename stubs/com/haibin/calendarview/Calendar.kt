// Stands in for com.haibin:calendarview's Calendar (the library is not served): one day of the
// calendar grid, with the members this app reads and writes.
package com.haibin.calendarview

import java.io.Serializable

/**
 * A day; [month] is 1-based. Two days are equal when year, month and day are.
 */
class Calendar : Serializable {
    var year = 0
    var month = 0
    var day = 0
    var scheme: String? = null
    var isCurrentMonth = false
    var isCurrentDay = false

    /** Local midnight of this day. */
    val timeInMillis: Long
        get() = java.util.Calendar.getInstance().apply {
            clear()
            set(year, month - 1, day)
        }.timeInMillis

    fun hasScheme(): Boolean = !scheme.isNullOrEmpty()

    internal val key: Int
        get() = year * 10000 + month * 100 + day

    override fun equals(other: Any?): Boolean = other is Calendar && other.key == key

    override fun hashCode(): Int = key

    override fun toString(): String = String.format("%04d%02d%02d", year, month, day)

    internal companion object {
        fun of(c: java.util.Calendar): Calendar = Calendar().apply {
            year = c.get(java.util.Calendar.YEAR)
            month = c.get(java.util.Calendar.MONTH) + 1
            day = c.get(java.util.Calendar.DAY_OF_MONTH)
        }

        fun today(): Calendar = of(java.util.Calendar.getInstance())
    }
}
