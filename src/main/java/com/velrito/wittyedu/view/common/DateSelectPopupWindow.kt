/*
 * Shows a popup with three wheels for year, month and day, capped above by maxYear/maxMonth/maxDay
 * and opening on defYear/defMonth/defDay. The init block inflates the layout, makes the back key
 * close the popup, finds the wheels, fills them through initTime and then attaches the listeners
 * from initListener. When a wheel stops, its listener reads the selected text of all three wheels,
 * using the defaults when the text is empty or not a number. It shrinks the month or day lists to
 * the allowed range and passes year, month, day and a parsed Date to the optional callback. The
 * companion helpers use months numbered 1 to 12.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.widget.PopupWindow
import androidx.core.content.ContextCompat
import com.velrito.wittyedu.R
import com.velrito.wittyedu.widget.WheelView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateSelectPopupWindow(context: Context?,
                            var maxYear: Int,
                            var maxMonth: Int,
                            var maxDay: Int,
                            var defYear: Int,
                            var defMonth: Int,
                            var defDay: Int,
                            private val selectChangedListener: ((year: Int, month: Int, dayValue: Int, date: Date) -> Unit)? = null) : PopupWindow(context) {

    /**
     * Set once from the constructor's defYear, so changing defYear later does not move it; defYear
     * 2020 gives a lower bound of 1970.
     */
    var minYear = defYear - 50
    var wheel_year: WheelView? = null
    var wheel_month: WheelView? = null
    var wheel_day: WheelView? = null

    companion object {

        fun curYear() = Calendar.getInstance().let {
            it.get(Calendar.YEAR)
        }

        fun curMonth() = Calendar.getInstance().let {
            // Calendar.MONTH counts from 0, so adding 1 gives the 1..12 values the month wheel
            // shows.
            it.get(Calendar.MONTH) + 1
        }

        fun curDay() = Calendar.getInstance().let {
            it.get(Calendar.DAY_OF_MONTH)
        }

        /**
         * Converts the month back to 0-based and sets day 1, which exists in every month, so the
         * maximum is that month's length; getDay(2024, 2) is 29 and getDay(2023, 2) is 28.
         */
        fun getDay(year: Int, month: Int) = Calendar.getInstance().let {
            it.set(year, month - 1, 1)
            it.getActualMaximum(Calendar.DAY_OF_MONTH)
        }

    }

    init {
        contentView = LayoutInflater.from(context).inflate(R.layout.popup_date_select, null)
        // Zero is MeasureSpec UNSPECIFIED, so the content is measured at its own wanted size.
        contentView.measure(0, 0)
        contentView.isFocusable = true
        contentView.isFocusableInTouchMode = true
        // The popup must take focus for key events, including back, to reach the content view's
        // key listener.
        isFocusable = true
        isOutsideTouchable = false
        // Back is consumed after dismissing; any other key returns false and passes on.
        contentView.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss()
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        // The constructor accepts a nullable Context, but a null one throws here.
        setBackgroundDrawable(ContextCompat.getDrawable(context!!, R.mipmap.ic_popup_bg))
        wheel_year = contentView.findViewById(R.id.wheel_year)
        wheel_month = contentView.findViewById(R.id.wheel_month)
        wheel_day = contentView.findViewById(R.id.wheel_day)
        // The wheels must be looked up first because both calls use them; a missing wheel is
        // skipped by the ?. calls.
        initTime()
        initListener()
    }

    /**
     * Months are limited to maxMonth only when the default year is maxYear, and days to maxDay
     * only at maxYear and maxMonth. With a maximum of 2024-3-15 and a default of 2024-3-10, the
     * wheels offer months 1..3 and days 1..15.
     */
    private fun initTime( ) {
        setData(wheel_year, minYear, maxYear, defYear, false)
        setData(wheel_month, 1, if (defYear == maxYear) maxMonth else 12, defMonth, false)
        setData(wheel_day, 1, if (defYear == maxYear && defMonth == maxMonth) maxDay else getDay(defYear, defMonth), defDay, false)
    }

    /**
     * Builds the strings minValue..maxValue and records the index of value, so 1..12 with value 5
     * selects index 4. A value outside the range leaves the index at 0, the first item. isRefresh
     * only picks refreshData or setData on the wheel.
     */
    private fun setData(picker: WheelView?, minValue: Int, maxValue: Int, value: Int, isRefresh : Boolean) {
        var defSelectIndex: Int = 0
        val data = mutableListOf<String>()
        (minValue..maxValue).forEachIndexed { index, i ->
            data.add("$i")
            if (i == value) {
                defSelectIndex = index
            }
        }
        if (isRefresh) {
            picker?.refreshData(data)
            picker?.setDefault(defSelectIndex)
        } else {
            picker?.setData(data)
            picker?.setDefault(defSelectIndex)
        }
    }

    /**
     * Returns def for null, empty or non-numeric text; the parse error is printed and not
     * rethrown.
     */
    private fun safeSelectedText(text: String?, def: Int): Int {
        var rst = def
        if (!text.isNullOrEmpty()) {
            try {
                rst = Integer.parseInt(text)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return rst
    }

    private fun initListener() {
        wheel_year?.setOnSelectListener(object : WheelView.OnSelectListener {
            override fun endSelect(id : Int, text : String?) {
                var curSelectYear = safeSelectedText(wheel_year?.selectedText, defYear)
                var curSelectMonth = safeSelectedText(wheel_month?.selectedText, defMonth)
                // At maxYear a later month is pulled back to maxMonth, so the month shown, the days
                // and the reported date agree.
                if (curSelectYear == maxYear && curSelectMonth > maxMonth) curSelectMonth = maxMonth
                var curSelectDayValue = safeSelectedText(wheel_day?.selectedText, defDay)
                // Uses the month after the maxMonth pull-back above, so the day count matches the
                // month that is reported.
                var dayOfMonth = getDay(curSelectYear, curSelectMonth)
                // A day past the end of the days offered (31 on going to April) becomes the last one.
                curSelectDayValue = curSelectDayValue.coerceAtMost(if (curSelectYear == maxYear && curSelectMonth == maxMonth) maxDay else dayOfMonth)
                // Rebuilds the day wheel before the month wheel, each with the clamped value as
                // its selection.
                if (curSelectYear == maxYear && curSelectMonth == maxMonth) {
                    setData(wheel_day, 1, maxDay, curSelectDayValue, true)
                } else {
                    setData(wheel_day, 1, dayOfMonth, curSelectDayValue, true)
                }
                // At maxYear only months 1..maxMonth are offered; otherwise 1..12, with the current
                // month kept selected.
                if (curSelectYear == maxYear) {
                    setData(wheel_month, 1, maxMonth, curSelectMonth, false)
                } else {
                    setData(wheel_month, 1, 12, curSelectMonth, false)
                }
                // Month and day are not zero-padded, for example "2024-3-5"; SimpleDateFormat
                // still parses them with the MM and dd fields.
                val date = SimpleDateFormat("yyyy-MM-dd").parse("$curSelectYear-$curSelectMonth-$curSelectDayValue")
                selectChangedListener?.invoke(curSelectYear, curSelectMonth, curSelectDayValue, date)
            }

            override fun selecting(id : Int, text : String?) {

            }
        })
        wheel_month?.setOnSelectListener(object : WheelView.OnSelectListener {
            // Month is not clamped here because the month wheel offers only months that initTime
            // or the year listener allowed for the shown year.
            override fun endSelect(id : Int, text : String?) {
                var curSelectYear = safeSelectedText(wheel_year?.selectedText, defYear)
                var curSelectMonth = safeSelectedText(wheel_month?.selectedText, defMonth)
                var curSelectDayValue = safeSelectedText(wheel_day?.selectedText, defDay)
                var dayOfMonth = getDay(curSelectYear, curSelectMonth)
                // Going from day 31 to February 2023 gives 28; at maxYear and maxMonth the cap is
                // maxDay.
                curSelectDayValue = curSelectDayValue.coerceAtMost(if (curSelectYear == maxYear && curSelectMonth == maxMonth) maxDay else dayOfMonth)
                if (curSelectYear == maxYear && curSelectMonth == maxMonth) {
                    setData(wheel_day, 1, maxDay, curSelectDayValue, true)
                } else {
                    setData(wheel_day, 1, dayOfMonth, curSelectDayValue, true)
                }
                val date = SimpleDateFormat("yyyy-MM-dd").parse("$curSelectYear-$curSelectMonth-$curSelectDayValue")
                selectChangedListener?.invoke(curSelectYear, curSelectMonth, curSelectDayValue, date)
            }

            override fun selecting(id : Int, text : String?) {

            }
        })
        wheel_day?.setOnSelectListener(object : WheelView.OnSelectListener {
            // Only reports the date; no wheel is rebuilt, since the day list already matches the
            // shown year and month.
            override fun endSelect(id : Int, text : String?) {
                var curSelectYear = safeSelectedText(wheel_year?.selectedText, defYear)
                var curSelectMonth = safeSelectedText(wheel_month?.selectedText, defMonth)
                val curSelectDayValue = safeSelectedText(wheel_day?.selectedText, defDay)
                val date = SimpleDateFormat("yyyy-MM-dd").parse("$curSelectYear-$curSelectMonth-$curSelectDayValue")
                selectChangedListener?.invoke(curSelectYear, curSelectMonth, curSelectDayValue, date)
            }

            override fun selecting(id : Int, text : String?) {

            }
        })
    }

}
