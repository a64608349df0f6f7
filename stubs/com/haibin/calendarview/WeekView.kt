// Stands in for com.haibin:calendarview's WeekView (the library is not served): the one-week row
// whose cells a subclass draws through the three hooks.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Canvas

/**
 * Seven days in one row, drawn like MonthView's cells.
 */
abstract class WeekView(context: Context) : BaseView(context) {

    override val rows: Int
        get() = 1

    protected abstract fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, hasScheme: Boolean): Boolean

    protected abstract fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int)

    protected abstract fun onDrawText(canvas: Canvas?, calendar: Calendar?, x: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun onDraw(canvas: Canvas) {
        items.forEachIndexed { i, calendar ->
            val x = paddingLeft + i * mItemWidth
            val selected = isSelected(calendar)
            val hasScheme = calendar.hasScheme()
            if (hasScheme) {
                val drawScheme = if (selected) onDrawSelected(canvas, calendar, x, true) else true
                if (drawScheme) onDrawScheme(canvas, calendar, x)
            } else if (selected) {
                onDrawSelected(canvas, calendar, x, false)
            }
            onDrawText(canvas, calendar, x, hasScheme, selected)
        }
    }
}
