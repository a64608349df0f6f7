// Stands in for com.haibin:calendarview's BaseView (the library is not served): shared paints,
// cell sizes and touch handling of the month and week grids.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import kotlin.math.abs

/**
 * A page of day cells drawn by the subclass hooks. Taps select a day; horizontal swipes turn the
 * page. The host CalendarView sets the colours, the cell height and the days.
 */
abstract class BaseView(context: Context) : View(context) {

    protected var mItemWidth = 0
    protected var mItemHeight = 0
    protected var mTextBaseLine = 0f

    protected val mCurMonthTextPaint = textPaint(Color.parseColor("#333333"))
    protected val mOtherMonthTextPaint = textPaint(Color.parseColor("#C0C4CC"))
    protected val mCurDayTextPaint = textPaint(Color.parseColor("#FF7D45"))
    protected val mSelectTextPaint = textPaint(Color.WHITE)
    protected val mSchemeTextPaint = textPaint(Color.parseColor("#C0C4CC"))
    protected val mSelectedPaint = fillPaint(Color.parseColor("#FF7D45"))
    protected val mSchemePaint = fillPaint(Color.parseColor("#FF7D45"))

    internal var host: CalendarView? = null
    internal var items: List<Calendar> = emptyList()
    internal var itemHeight = 0

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f

    private fun textPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        textAlign = Paint.Align.CENTER
        textSize = 14 * context.resources.displayMetrics.scaledDensity
    }

    private fun fillPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.FILL
    }

    internal fun setColors(selectedTheme: Int?, selectedText: Int?, schemeTheme: Int?, schemeText: Int?, curMonthText: Int?, otherMonthText: Int?, curDayText: Int?) {
        selectedTheme?.let { mSelectedPaint.color = it }
        selectedText?.let { mSelectTextPaint.color = it }
        schemeTheme?.let { mSchemePaint.color = it }
        schemeText?.let { mSchemeTextPaint.color = it }
        curMonthText?.let { mCurMonthTextPaint.color = it }
        otherMonthText?.let { mOtherMonthTextPaint.color = it }
        curDayText?.let { mCurDayTextPaint.color = it }
    }

    internal abstract val rows: Int

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        setMeasuredDimension(width, itemHeight * rows)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        mItemWidth = (w - paddingLeft - paddingRight) / 7
        mItemHeight = itemHeight
        val metrics = mCurMonthTextPaint.fontMetrics
        mTextBaseLine = mItemHeight / 2f - (metrics.ascent + metrics.descent) / 2
    }

    internal fun isSelected(calendar: Calendar) = host?.selected == calendar

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
            }
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // Here the grid itself turns the page on a wide horizontal swipe, whereas in the
                // library the month and week pages sit in ViewPagers that handle the swiping.
                if (abs(dx) > touchSlop * 3 && abs(dx) > abs(dy)) {
                    host?.turnPage(if (dx < 0) 1 else -1)
                } else if (abs(dx) < touchSlop && abs(dy) < touchSlop && mItemWidth > 0 && mItemHeight > 0) {
                    val col = ((event.x - paddingLeft) / mItemWidth).toInt().coerceIn(0, 6)
                    val row = (event.y / mItemHeight).toInt().coerceIn(0, rows - 1)
                    items.getOrNull(row * 7 + col)?.let { host?.onDayClick(it) }
                    performClick()
                }
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()
}
