// Stands in for com.haibin:calendarview's CalendarView (the library is not served): a month or
// week calendar whose day cells are drawn by the MonthView / WeekView classes named in the
// month_view / week_view attributes, with the members this app calls.
package com.haibin.calendarview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.velrito.wittyedu.R

/**
 * Shows one month (or, with calendar_show_mode only_week_view, one week), weeks starting on
 * Sunday. Today is selected at first. A tap selects a day inside the range, or reports it as out of
 * range; swiping turns the page and reports the month shown.
 */
class CalendarView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnCalendarSelectListener {
        fun onCalendarOutOfRange(calendar: Calendar?)
        fun onCalendarSelect(calendar: Calendar?, isClick: Boolean)
    }

    fun interface OnMonthChangeListener {
        fun onMonthChange(year: Int, month: Int)
    }

    private val weekMode: Boolean
    private val dayView: BaseView
    private val schemes = HashMap<Int, Calendar>()
    private var selectListener: OnCalendarSelectListener? = null
    private var monthChangeListener: OnMonthChangeListener? = null
    private var minDay: Calendar? = null
    private var maxDay: Calendar? = null

    /** First day of the month shown, or the Sunday of the week shown. */
    private var pageStart: java.util.Calendar = java.util.Calendar.getInstance()

    internal var selected: Calendar = Calendar.today()
        private set

    val selectedCalendar: Calendar
        get() = selected

    init {
        orientation = VERTICAL
        val density = resources.displayMetrics.density
        val t = context.obtainStyledAttributes(attrs, R.styleable.CalendarView, defStyleAttr, 0)
        weekMode = t.getInt(R.styleable.CalendarView_calendar_show_mode, 0) == 1
        val className = t.getString(if (weekMode) R.styleable.CalendarView_week_view else R.styleable.CalendarView_month_view)
        val itemHeight = t.getDimensionPixelSize(R.styleable.CalendarView_calendar_height, (56 * density).toInt())
        fun color(index: Int) = if (t.hasValue(index)) t.getColor(index, 0) else null
        dayView = createDayView(className)
        dayView.setColors(
            color(R.styleable.CalendarView_selected_theme_color),
            color(R.styleable.CalendarView_selected_text_color),
            color(R.styleable.CalendarView_scheme_theme_color),
            color(R.styleable.CalendarView_scheme_text_color),
            color(R.styleable.CalendarView_current_month_text_color),
            color(R.styleable.CalendarView_other_month_text_color),
            color(R.styleable.CalendarView_current_day_text_color)
        )
        val weekBarColor = color(R.styleable.CalendarView_week_text_color) ?: Color.parseColor("#8A929A")
        t.recycle()

        val weekBar = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Every week here starts on Sunday and the labels are fixed. The library lets the
        // week_start_with attribute, or setWeekStarWithMon and setWeekStarWithSat, start weeks on
        // Monday or Saturday instead.
        listOf("日", "一", "二", "三", "四", "五", "六").forEach { label ->
            weekBar.addView(TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setTextColor(weekBarColor)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                setPadding(0, (8 * density).toInt(), 0, (8 * density).toInt())
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        addView(weekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The grid sits alone in its own frame, so its y inside the parent is 0.
        val frame = FrameLayout(context)
        dayView.host = this
        dayView.itemHeight = itemHeight
        frame.addView(dayView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        showPageOf(selected)
    }

    private fun createDayView(className: String?): BaseView {
        if (!className.isNullOrEmpty()) {
            try {
                return Class.forName(className).getConstructor(Context::class.java).newInstance(context) as BaseView
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return if (weekMode) DefaultWeekView(context) else DefaultMonthView(context)
    }

    fun setOnCalendarSelectListener(listener: OnCalendarSelectListener) {
        selectListener = listener
    }

    fun setOnMonthChangeListener(listener: OnMonthChangeListener) {
        monthChangeListener = listener
    }

    /**
     * Limits the days that can be selected (months 1-based). A selection outside moves to the
     * nearest end of the range.
     */
    fun setRange(minYear: Int, minYearMonth: Int, minYearDay: Int, maxYear: Int, maxYearMonth: Int, maxYearDay: Int) {
        minDay = Calendar().apply { year = minYear; month = minYearMonth; day = minYearDay }
        maxDay = Calendar().apply { year = maxYear; month = maxYearMonth; day = maxYearDay }
        val key = selected.key
        minDay?.takeIf { key < it.key }?.let { selected = copyOf(it) }
        maxDay?.takeIf { key > it.key }?.let { selected = copyOf(it) }
        showPageOf(selected)
    }

    fun update() {
        buildItems()
    }

    fun addSchemeDate(calendar: Calendar) {
        schemes[calendar.key] = calendar
        buildItems()
    }

    fun removeSchemeDate(calendar: Calendar) {
        schemes.remove(calendar.key)
        if (selected == calendar) selected.scheme = null
        buildItems()
    }

    fun clearSchemeDate() {
        schemes.clear()
        selected.scheme = null
        buildItems()
    }

    private fun inRange(calendar: Calendar): Boolean {
        val key = calendar.key
        return (minDay?.let { key >= it.key } ?: true) && (maxDay?.let { key <= it.key } ?: true)
    }

    /**
     * This stub keeps a single selected day and never reads select_mode. The library's select_mode
     * attribute also offers range and multi-day selection.
     */
    internal fun onDayClick(calendar: Calendar) {
        if (!inRange(calendar)) {
            selectListener?.onCalendarOutOfRange(calendar)
            return
        }
        selected = calendar
        if (!weekMode && !calendar.isCurrentMonth) showPageOf(calendar) else dayView.invalidate()
        selectListener?.onCalendarSelect(calendar, true)
    }

    internal fun turnPage(step: Int) {
        val before = displayedMonth()
        if (weekMode) pageStart.add(java.util.Calendar.DAY_OF_MONTH, 7 * step) else pageStart.add(java.util.Calendar.MONTH, step)
        buildItems()
        val after = displayedMonth()
        if (after != before) monthChangeListener?.onMonthChange(after.first, after.second)
    }

    private fun displayedMonth(): Pair<Int, Int> =
        pageStart.get(java.util.Calendar.YEAR) to pageStart.get(java.util.Calendar.MONTH) + 1

    private fun showPageOf(calendar: Calendar) {
        val before = displayedMonth()
        pageStart = java.util.Calendar.getInstance().apply {
            clear()
            set(calendar.year, calendar.month - 1, if (weekMode) calendar.day else 1)
            if (weekMode) add(java.util.Calendar.DAY_OF_MONTH, -(get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY))
        }
        buildItems()
        val after = displayedMonth()
        if (after != before) monthChangeListener?.onMonthChange(after.first, after.second)
    }

    private fun buildItems() {
        val today = Calendar.today()
        val month = pageStart.get(java.util.Calendar.MONTH) + 1
        val cursor = pageStart.clone() as java.util.Calendar
        val count = if (weekMode) {
            7
        } else {
            cursor.add(java.util.Calendar.DAY_OF_MONTH, -(cursor.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY))
            42
        }
        val items = ArrayList<Calendar>(count)
        repeat(count) {
            val day = Calendar.of(cursor)
            val stored = if (day == selected) selected else day
            stored.isCurrentMonth = weekMode || day.month == month
            stored.isCurrentDay = day == today
            stored.scheme = schemes[day.key]?.scheme ?: if (stored === selected) selected.scheme else null
            items.add(stored)
            cursor.add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        dayView.items = items
        dayView.requestLayout()
        dayView.invalidate()
    }

    private fun copyOf(c: Calendar) = Calendar().apply { year = c.year; month = c.month; day = c.day }

    /** Used when no month_view / week_view class is given: plain cells with a filled circle. */
    private class DefaultMonthView(context: Context) : MonthView(context) {
        override fun onDrawSelected(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean): Boolean {
            canvas?.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, minOf(mItemWidth, mItemHeight) / 2f - 8, mSelectedPaint)
            return true
        }

        override fun onDrawScheme(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int, y: Int) {
            canvas?.drawCircle(x + mItemWidth / 2f, y + mItemHeight - 12f, 6f, mSchemePaint)
        }

        override fun onDrawText(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int, y: Int, hasScheme: Boolean, isSelected: Boolean) {
            val paint = when {
                isSelected -> mSelectTextPaint
                calendar?.isCurrentDay == true -> mCurDayTextPaint
                calendar?.isCurrentMonth == true -> mCurMonthTextPaint
                else -> mOtherMonthTextPaint
            }
            canvas?.drawText(calendar?.day.toString(), x + mItemWidth / 2f, mTextBaseLine + y, paint)
        }
    }

    private class DefaultWeekView(context: Context) : WeekView(context) {
        override fun onDrawSelected(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int, hasScheme: Boolean): Boolean {
            canvas?.drawCircle(x + mItemWidth / 2f, mItemHeight / 2f, minOf(mItemWidth, mItemHeight) / 2f - 8, mSelectedPaint)
            return true
        }

        override fun onDrawScheme(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int) {
            canvas?.drawCircle(x + mItemWidth / 2f, mItemHeight - 12f, 6f, mSchemePaint)
        }

        override fun onDrawText(canvas: android.graphics.Canvas?, calendar: Calendar?, x: Int, hasScheme: Boolean, isSelected: Boolean) {
            val paint = if (isSelected) mSelectTextPaint else mCurMonthTextPaint
            canvas?.drawText(calendar?.day.toString(), x + mItemWidth / 2f, mTextBaseLine, paint)
        }
    }
}
