// Stands in for com.haibin:calendarview's MonthView (the library is not served): the month grid
// whose cells a subclass draws through the three hooks.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Canvas

/**
 * Six weeks of days. For each cell the selection is drawn first (a scheme day asks onDrawScheme
 * too unless the selection hook returns false), then the text.
 */
abstract class MonthView(context: Context) : BaseView(context) {

    override val rows: Int
        get() = (items.size / 7).coerceAtLeast(1)

    protected abstract fun onDrawSelected(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean

    protected abstract fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int)

    protected abstract fun onDrawText(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean)

    override fun onDraw(canvas: Canvas) {
        items.forEachIndexed { i, calendar ->
            val x = paddingLeft + (i % 7) * mItemWidth
            val y = (i / 7) * mItemHeight
            val selected = isSelected(calendar)
            val hasScheme = calendar.hasScheme()
            if (hasScheme) {
                val drawScheme = if (selected) onDrawSelected(canvas, calendar, x, y, true) else true
                if (drawScheme) onDrawScheme(canvas, calendar, x, y)
            } else if (selected) {
                onDrawSelected(canvas, calendar, x, y, false)
            }
            onDrawText(canvas, calendar, x, y, hasScheme, selected)
        }
    }
}
