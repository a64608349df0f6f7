/*
 * Draws a one-row week strip for the haibin CalendarView. Days up to and including today use the
 * scheme text paint, later selected days use the selected paint, and the remaining days use the
 * current-month paint; today's cell also gets a small grey label "今天". The selected day gets a
 * fixed 50 px circle, and scheme days get a 6 px dot near the cell bottom whose paint also depends
 * on past versus future. onDrawText and onDrawScheme each recompute the same tomorrow-midnight
 * threshold from the device clock on every draw.
 */
package com.velrito.wittyedu.widget.calendar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint

import com.haibin.calendarview.Calendar
import com.haibin.calendarview.WeekView

class WittyWeekView(context: Context) : WeekView(context){
    
    /**
     * Paint for the "今天" label; its color, size and style are set once in init.
     */
    private val currentDayPaint:Paint =Paint()

    init {
        currentDayPaint.color = Color.parseColor("#C0C0C0")
        // Size converted from 9 dp, e.g. density 3.0 gives 9 * 3 + 0.5 = 27.5, truncated to 27 px.
        currentDayPaint.textSize = dipToPx(context,9f).toFloat()
        currentDayPaint.style = Paint.Style.FILL
        currentDayPaint.isAntiAlias=true
    }

    override fun onDrawText(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {

        val cx = x + mItemWidth / 2
        // A null calendar yields 0, which is below any threshold, so it falls into the first
        // branch.
        val selectTimeMills = calendar?.timeInMillis ?: 0L
        val tomorrowCalendar: java.util.Calendar = java.util.Calendar.getInstance()
        // The threshold is tomorrow's midnight, so today and earlier days fall below it.
        tomorrowCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
        tomorrowCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
        tomorrowCalendar.set(java.util.Calendar.MINUTE, 0)
        tomorrowCalendar.set(java.util.Calendar.SECOND, 0)
        tomorrowCalendar.set(java.util.Calendar.MILLISECOND, 0)
        val tomorrowTimeMills = tomorrowCalendar.timeInMillis
        when{
            // Because the past check comes first, a selected day that is today or earlier is drawn
            // with the scheme text paint, not the selected paint.
            selectTimeMills < tomorrowTimeMills ->{
                canvas?.drawText(
                    calendar?.day.toString(),
                    cx.toFloat(),
                    mTextBaseLine,
                    mSchemeTextPaint
                )
            }
            isSelected->{

                canvas?.drawText(
                    calendar?.day.toString(),
                    cx.toFloat(),
                    mTextBaseLine,
                    mSelectTextPaint
                )
            }

            else->{
                canvas?.drawText(
                    calendar?.day.toString(),
                    cx.toFloat(),
                    mTextBaseLine,
                    mCurMonthTextPaint
                )

            }
        }

        // Drawn in addition to the day number, after it.
        if (calendar?.isCurrentDay==true) {

            val todayWidth=currentDayPaint.measureText("今天")

            // With the paint's default left alignment the label starts one label-width in from the
            // cell's left edge, on a fixed 28 px baseline that does not follow the cell height.
            canvas?.drawText("今天",(x+todayWidth),28f,currentDayPaint)
        }
    }

    override fun onDrawSelected(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        hasScheme: Boolean
    ): Boolean {
        val cx = x + mItemWidth / 2
        // Only the cell's half height is used for the center because the strip has a single row
        // and no row offset is passed.
        val cy = mItemHeight / 2
        // The radius is a fixed 50 px and does not scale with the cell size.
        canvas?.drawCircle(cx.toFloat(), cy.toFloat(), 50f, mSelectedPaint)
        // Scheme days that are selected get their dot drawn here, at the same spot onDrawScheme
        // uses.
        if (hasScheme) {
            val schemeCx = x + mItemWidth / 2
            val schemeCy = y + mItemHeight - 30
            canvas?.drawCircle(schemeCx.toFloat(), schemeCy.toFloat(), 6f, mSchemePaint)
        }
        return false

    }

    /**
     * Uses the same tomorrow-midnight cutoff as onDrawText, so dots for today and earlier use
     * mSchemeTextPaint and later dots use mSchemePaint.
     */
    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int) {
        val cx = x + mItemWidth / 2
        val cy = y + mItemHeight - 30
        val selectTimeMills = calendar?.timeInMillis ?: 0L
        val tomorrowCalendar: java.util.Calendar = java.util.Calendar.getInstance()
        tomorrowCalendar.add(java.util.Calendar.DAY_OF_MONTH, 1)
        tomorrowCalendar.set(java.util.Calendar.HOUR_OF_DAY, 0)
        tomorrowCalendar.set(java.util.Calendar.MINUTE, 0)
        tomorrowCalendar.set(java.util.Calendar.SECOND, 0)
        tomorrowCalendar.set(java.util.Calendar.MILLISECOND, 0)
        val tomorrowTimeMills = tomorrowCalendar.timeInMillis
        when{
            selectTimeMills < tomorrowTimeMills ->{
                canvas?.drawCircle(cx.toFloat(), cy.toFloat(), 6f, mSchemeTextPaint)
            }
            else->{
                canvas?.drawCircle(cx.toFloat(), cy.toFloat(), 6f, mSchemePaint)
            }
        }

    }

    /**
     * Adding 0.5 before truncating rounds positive values to the nearest pixel.
     */
    private fun dipToPx(context: Context, dpValue: Float): Int {
        val scale = context.resources
            .displayMetrics.density
        return (dpValue * scale + 0.5f).toInt()
    }
}
