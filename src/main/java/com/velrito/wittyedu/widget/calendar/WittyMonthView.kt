/*
 * Draws each day cell of a month grid for the haibin CalendarView library: a selected day gets a
 * filled circle centered in its cell, and every day number is drawn in one of three paints. The
 * paint depends on whether the day is selected and whether it belongs to the shown month. No
 * scheme mark is drawn.
 */
package com.velrito.wittyedu.widget.calendar

import android.content.Context
import android.graphics.Canvas

import com.haibin.calendarview.Calendar
import com.haibin.calendarview.MonthView

import kotlin.math.min

class WittyMonthView(context:Context):MonthView(context){

    override fun onDrawSelected(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean
    ): Boolean {
        val cx = x + mItemWidth / 2
        val cy = y + mItemHeight / 2
        // Radius is the smaller cell side minus its truncated half, minus 10 px: a 120x100 cell
        // gives 100 - 50 - 10 = 40, and an odd side of 101 gives 101 - 50 - 10 = 41.
        val radius: Int = min(mItemWidth, mItemHeight) - min(mItemWidth, mItemHeight) / 2 - 10
        canvas?.drawCircle(cx.toFloat(), cy.toFloat(), radius.toFloat(), mSelectedPaint)
        return false
    }

    override fun onDrawText(
        canvas: Canvas?,
        calendar: Calendar?,
        x: Int,
        y: Int,
        hasScheme: Boolean,
        isSelected: Boolean
    ) {
        val baselineY: Float = mTextBaseLine + y
        val cx: Int = x + mItemWidth / 2
        when{

            // Selection is checked first, so a selected day from a neighbouring month still uses
            // the selected text paint.
            isSelected ->
                canvas?.drawText(
                    calendar?.day.toString(),
                    cx.toFloat(),
                    baselineY,
                    mSelectTextPaint
                )
            // Comparing with true treats a null calendar as outside the month and smart-casts
            // calendar to non-null inside this branch.
            calendar?.isCurrentMonth==true ->{

                canvas?.drawText(
                    calendar.day.toString(),
                    cx.toFloat(),
                    baselineY,
                    mCurDayTextPaint
                )
            }
            else ->
                canvas?.drawText(
                    calendar?.day.toString(),
                    cx.toFloat(),
                    baselineY,
                    mOtherMonthTextPaint
                )
        }
    }
    /**
     * Left empty, so scheme days get no extra mark in the month grid.
     */
    override fun onDrawScheme(canvas: Canvas?, calendar: Calendar?, x: Int, y: Int) {
    }


}
