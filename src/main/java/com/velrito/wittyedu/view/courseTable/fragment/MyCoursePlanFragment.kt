/*
 * Lets a teacher mark the hours they can teach, either on chosen calendar dates or as a plan
 * repeated every day or on chosen weekdays, and saves that plan through accountManager. Edits go
 * to the working copy in timeTable. updateUI redraws the calendar, the hour grid and the weekday
 * grid from that copy, and it is called after the copy is replaced or its mode changes. Hour taps
 * go through dateSelectChange. skipAppointment fetches booked slots and shows the ones that fall
 * in the selected date's hours as dots. Views are looked up with requireView, so these methods
 * need the fragment's view to exist.
 */
package com.velrito.wittyedu.view.courseTable.fragment

import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.haibin.calendarview.CalendarView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.runGlobalMain
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.setTimetable
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.model.account.clearOldTimetable
import com.velrito.wittyedu.model.account.copy
import com.velrito.wittyedu.model.account.getElement
import com.velrito.wittyedu.model.account.getElementByDay
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.checkTimetable
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.courseTable.adapter.CourseDateAdapter
import com.velrito.wittyedu.view.courseTable.adapter.CourseWeekAdapter
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.widget.SlideButton
import com.velrito.wittyedu.widget.WittyButton

import java.util.Calendar

import kotlin.properties.Delegates

/**
 * 课程安排
 */
class MyCoursePlanFragment : BaseFragment(R.layout.fragment_my_course_plan) {
    /**
     * TAG is the simple class name, built on first use; AutoRepeatSwitch also logs under it.
     */
    companion object {
        @JvmStatic
        fun newInstance() = MyCoursePlanFragment()
        val TAG by lazy { MyCoursePlanFragment::class.java.simpleName }
    }

    /**
     * Weekday indices 0 to 6 behind the weekday grid; the same index goes into Element.day, is
     * passed to getElementByDay and indexes weekAdapter.statusArray.
     */
    private val weekList = ArrayList<Int>()
    /**
     * Hours 8 to 23, shown when the night check box is off; timeList holds all 24 hours for when
     * it is on, and it also serves as the list of every hour when booked slots cannot be fetched.
     */
    private val dayTimeList = ArrayList<Int>()
    internal val timeList = ArrayList<Int>()
    /**
     * Both adapters are built on first use, which can be inside the first updateUI, before
     * initWeekList and initTimeList attach them to their RecyclerViews.
     */
    private val weekAdapter by lazy { CourseWeekAdapter(weekList) }
    internal val dateAdapter by lazy { CourseDateAdapter() }

    init {
        for (i in 0..6) {
            weekList.add(i)
        }

        for (i in 8..23) {
            dayTimeList.add(i)
        }


        for (i in 0..23) {
            timeList.add(i)
        }
    }

    /**
     * Working copy that edits go to. autoRepeat switches between date mode and repeat mode; in
     * repeat mode, clock 0 means daily and 1 means weekly, and turning repeat off sets clock to
     * -1. The object is replaced by copies, so a reference taken earlier, such as the rollback
     * copy in the repeat dialog, keeps its old contents.
     */
    internal var timeTable = Timetable()
    private val MAX_AVAILABLE_MONTH = 2

    // 获取当前时间 + 1天的 Calendar 对象
    private fun getRangeMinCalendar(): Calendar {
        // Tomorrow at the current time of day; add rolls over the month and the year, so on the
        // last day of a year it gives the first day of the next.
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return calendar
    }

    /**
     * initView runs the first updateUI before iniListener registers any listener, so the
     * setChecked calls made there happen with no listener attached.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        iniListener()
        initWeekList()
        initTimeList()
    }

    private fun initView() {
        updateTimeTable()

    }

    /**
     * Edits work on the object that copy() returns, trimmed with clearOldTimetable, rather than on
     * the account's own timetable, until saveTimeTable sends them. If no timetable is stored, the
     * default Timetable() stays in place.
     */
    private fun updateTimeTable() {
        accountManager.teacherInfo?.timetable?.let {
            timeTable = it.copy()
            timeTable.clearOldTimetable()
        }
        updateUI()
    }

    /**
     * Four columns hold the seven weekdays; with itemAnimator set to null, the many
     * notifyDataSetChanged calls redraw items without animation.
     */
    private fun initWeekList() {
        requireView().findViewById<RecyclerView>(R.id.weekRecyclerView).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
        }.adapter = weekAdapter
        requireView().findViewById<RecyclerView>(R.id.weekRecyclerView).itemAnimator = null
    }

    private fun initTimeList() {
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
        }.adapter = dateAdapter
        requireView().findViewById<RecyclerView>(R.id.timeRecyclerView).itemAnimator = null
        dateAdapter.setList(timeList)

    }

    /**
     * Toggles one hour in the element that the current mode points to: element[0] for daily
     * repeat, the element for the selected weekday for weekly repeat, or the element for the
     * selected calendar day in date mode. Adding an hour to a missing or empty element creates a
     * new element. In weekly and date mode, removing the last hour also removes the element, but
     * the daily element stays even when it is empty.
     */
    private fun dateSelectChange(item: Int) {
        if (timeTable.autoRepeat) {
            run {
                if (timeTable.clock == 0) {
                    // 每天
                    if (timeTable.element.isEmpty()) {
                        timeTable.element.add(Timetable.Element().apply {
                            date = requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar.timeInMillis
                        })
                    }
                    // With piece [9, 10], tapping 10 leaves [9], while tapping 11 instead gives
                    // [9, 10, 11].
                    timeTable.element[0].let {
                        if (it.piece.contains(item)) {
                            it.piece.remove(item)
                        } else {
                            it.piece.add(item)
                        }
                        dateAdapter.notifyDataSetChanged()
                    }
                } else {
                    // 每周
                    if (weekAdapter.selectedItem < 0) {
                        // A selectedItem below 0 means no weekday is chosen, so the tapped hour's
                        // highlight is cleared because no element can take it.
                        dateAdapter.clearSelected()
                        requireActivity().toast("请先选择周")
                        // run is inline, so this return leaves dateSelectChange itself.
                        return
                    }
                    val piece = timeTable.getElementByDay(weekAdapter.selectedItem)?.piece
                    if (piece.isNullOrEmpty()) {
                        // Trace: with weekday 2 selected and no hours yet, tapping 9 adds an
                        // element with day 2 and piece [9]; tapping 9 again empties that piece and
                        // the element is removed.
                        timeTable.element.add(Timetable.Element().apply {
                            this.day = weekAdapter.selectedItem
                            this.piece.add(item)
                        })
                        dateAdapter.notifyDataSetChanged()
                    } else {
                        if (piece.contains(item)) {
                            piece.remove(item)
                            if (piece.isEmpty()) {
                                val element = timeTable.getElementByDay(weekAdapter.selectedItem)
                                element?.let {
                                    timeTable.element.remove(it)
                                }
                            }
                        } else {
                            piece.add(item)
                        }
                        dateAdapter.notifyDataSetChanged()
                    }
                    // The selected weekday's status becomes true when the hour grid reports no
                    // selected hours, which matches the per-weekday rule in updateUI.
                    weekAdapter.statusArray[weekAdapter.selectedItem] = dateAdapter.getSelectedList().isNullOrEmpty()
                    weekAdapter.notifyDataSetChanged()
                }

            }
        } else {
            // 不重复周
            run {
                // The element is looked up with getElement by the selected day's timeInMillis, the
                // same value that is stored in date when the element is created.
                requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar.let {
                    val piece = timeTable.getElement(it.timeInMillis)?.piece
                    if (piece.isNullOrEmpty()) {
                        timeTable.element.add(Timetable.Element().apply {
                            this.date = requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar.timeInMillis
                            this.piece.add(item)
                        })

                        dateAdapter.notifyDataSetChanged()
                        // Tagging the selected day with scheme "extra" and adding it as a scheme
                        // date marks it on the calendar as having hours; the mark is removed when
                        // the day's last hour goes.
                        requireView().findViewById<CalendarView>(R.id.weekCalendarView).apply {
                            addSchemeDate(selectedCalendar.apply {
                                scheme = "extra"
                            })
                        }
                    } else {
                        if (piece.contains(item)) {
                            piece.remove(item)
                            if (piece.isEmpty()) {
                                timeTable.getElement(requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar.timeInMillis)?.let {
                                    timeTable.element.remove(it)
                                }

                                requireView().findViewById<CalendarView>(R.id.weekCalendarView).apply {
                                    removeSchemeDate(selectedCalendar)
                                }
                            }
                        } else {
                            piece.add(item)
                            requireView().findViewById<CalendarView>(R.id.weekCalendarView).apply {
                                addSchemeDate(selectedCalendar.apply {
                                    scheme = "extra"
                                })
                            }
                        }
                        dateAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    internal fun updateUI() {
        // Selectable dates run from tomorrow to 1 January of the year after tomorrow's year. The
        // library takes months as 1 to 12, hence the + 1 on the 0-based Calendar.MONTH.
        val year = getRangeMinCalendar().get(Calendar.YEAR)
        val month = getRangeMinCalendar().get(Calendar.MONTH) + 1
        val day = getRangeMinCalendar().get(Calendar.DAY_OF_MONTH)

        // 可选日期范围：明天起至次年 1 月 1 日
        requireView().findViewById<CalendarView>(R.id.weekCalendarView).setRange(year, month, day, year + 1, 1, 1)

        requireView().findViewById<CalendarView>(R.id.weekCalendarView).update() // 更新日历视图
        // Repeat mode hides the calendar and shows the holiday switch and the frequency button,
        // and date mode does the opposite. Only clock 0 and 1 redraw the grids, so with any other
        // clock value both grids keep what they showed.
        if (timeTable.autoRepeat) {
            requireView().findViewById<SlideButton>(R.id.slide_repeat).setChecked(timeTable.autoRepeat)
            requireView().findViewById<SlideButton>(R.id.slide_holiday_not_repeat).setChecked(timeTable.skipHoliday)
            requireView().findViewById<FrameLayout>(R.id.layout_holiday_not_repeat).visible()
            requireView().findViewById<FrameLayout>(R.id.btn_rate).visible()
            requireView().findViewById<LinearLayout>(R.id.calendar_layout).gone()

            if (timeTable.clock == 0) {
                // 每天
                requireView().findViewById<RecyclerView>(R.id.weekRecyclerView).gone()
                requireView().findViewById<TextView>(R.id.tv_rate).text = "每天"
                timeTable.element.firstOrNull().let {
                    dateAdapter.setSelectedList(it?.piece)
                }

            } else if (timeTable.clock == 1) {
                // 每周
                requireView().findViewById<RecyclerView>(R.id.weekRecyclerView).visible()
                requireView().findViewById<TextView>(R.id.tv_rate).text = "每周"
                timeTable.getElementByDay(weekAdapter.selectedItem)?.piece?.let {
                    dateAdapter.setSelectedList(it)
                } ?: dateAdapter.setSelectedList(null)

                // 更新周的状态
                weekAdapter.statusArray.forEachIndexed { index, b ->
                    weekAdapter.statusArray[index] = timeTable.getElementByDay(index)?.let {
                        // A weekday's status is true when it has no element or its element has no
                        // hours; with hours only under day 2, every index except 2 is true.
                        it.piece.isNullOrEmpty()
                    } ?: true
                }
                weekAdapter.notifyDataSetChanged()
            }

        } else {
            // In date mode the holiday switch is shown off and hidden, while timeTable.skipHoliday
            // itself is left unchanged.
            requireView().findViewById<SlideButton>(R.id.slide_repeat).setChecked(timeTable.autoRepeat)
            requireView().findViewById<SlideButton>(R.id.slide_holiday_not_repeat).setChecked(false)
            requireView().findViewById<FrameLayout>(R.id.layout_holiday_not_repeat).gone()
            requireView().findViewById<FrameLayout>(R.id.btn_rate).gone()
            requireView().findViewById<LinearLayout>(R.id.calendar_layout).visible()
            requireView().findViewById<RecyclerView>(R.id.weekRecyclerView).gone()
            dateAdapter.setSelectedList(timeTable.getElement(requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar?.timeInMillis ?: 0)?.piece)

            requireView().findViewById<CalendarView>(R.id.weekCalendarView).apply {
                // The marks are rebuilt from scratch: all are cleared, then one is added for each
                // element that has at least one hour.
                clearSchemeDate()
                timeTable.element.forEach {
                    if (it.piece.isNotEmpty()) {
                        requireView().findViewById<CalendarView>(R.id.weekCalendarView).apply {
                            addSchemeDate(com.haibin.calendarview.Calendar().apply {
                                val calendar = Calendar.getInstance()
                                // The element's date in milliseconds is split into year, 1-based
                                // month and day for the library's Calendar; a date in January has
                                // Calendar.MONTH 0, so month becomes 1.
                                calendar.timeInMillis = it.date
                                this.year = calendar.get(Calendar.YEAR)
                                this.month = calendar.get(Calendar.MONTH) + 1
                                this.day = calendar.get(Calendar.DAY_OF_MONTH)
                                this.scheme = "extra"
                            })
                        }
                    }
                }
            }
        }
    }

    private fun iniListener() {
        // Picking a day shows that day's stored hours and then fetches its booked slots; with no
        // selected day, the lookup uses 0 as the time.
        requireView().findViewById<CalendarView>(R.id.weekCalendarView).setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar?, isClick: Boolean) {
                dateAdapter.setSelectedList(timeTable.getElement(requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar?.timeInMillis ?: 0)?.piece)

                // 处理日期选择事件
                // calendar: 被选择的日期
                // isClick: 是否是点击选择
                skipAppointment()
            }

            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {
                // 处理日期超出范围的情况
                context?.toast("超过可选日期范围")
            }
        })

        // Selecting a weekday only changes which hours are shown; the element for that weekday is
        // created on the first hour tap.
        weekAdapter.selectChangeListener = {
            dateAdapter.setSelectedList(timeTable.getElementByDay(it)?.piece)

        }

        dateAdapter.selectChangeListener = {
            dateSelectChange(it)
        }

        dateAdapter.dotSelectChangeListener = {
            context?.toast("该日期已被预约，无法取消！")
        }

        // Returning true consumes every touch, so the switch never flips on its own; its checked
        // state changes only through setChecked in updateUI after a save succeeds.
        requireView().findViewById<SlideButton>(R.id.slide_repeat).setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                CustomDialog(requireContext(), false).setTitle("提示").setMessage(if (requireView().findViewById<SlideButton>(R.id.slide_repeat).isChecked()) {
                    "是否确认关闭重复排课？保留重复排课数据，下次启动时自动排课"
                } else {
                    "是否确认开启重复排课？开启将清除普通排课数据"
                }).setConfirmListener("确认") {
                    // What the screen had before; a failed save puts it back.
                    val old = timeTable.copy()
                    // isChecked still holds the state from before the change, so false means
                    // repeat is being turned on.
                    if (!requireView().findViewById<SlideButton>(R.id.slide_repeat).isChecked()) {
                        // A repeat plan stashed in timeTableLocal is restored; without one, repeat
                        // starts as an empty daily plan with clock 0.
                        accountManager.teacherInfo?.timeTableLocal?.let {
                            timeTable = it.copy()
                        } ?: run {
                            timeTable.element.clear()
                            timeTable.clock = 0
                        }
                        // autoRepeat is sent with the timetable; the screen changes only after the
                        // save succeeds.
                        timeTable.autoRepeat = true
                        // showToast is false, so saveTimeTable shows no message and the error
                        // callback shows its own.
                        saveTimeTable(false, success = {
                            updateUI()
                        }, error = {
                            timeTable = old
                            context?.toast("保存失败")
                        })
                        L.d(TAG, "开启自动排班")
                    } else {
                        // The current plan is stashed before clearing, and the timetable that is
                        // sent is empty with clock -1.
                        accountManager.teacherInfo?.timeTableLocal = timeTable.copy()
                        timeTable.element.clear()
                        timeTable.clock = -1
                        timeTable.autoRepeat = false
                        // 关闭自动排班
                        saveTimeTable(false, success = {
                            updateUI()
                        }, error = {
                            timeTable = old
                            context?.toast("保存失败")
                        })
                        L.d(TAG, "关闭自动排班")
                    }

                }.setCancelListener("取消").show()
            }
            true  // 消费触摸事件
        }

        requireView().findViewById<SlideButton>(R.id.slide_holiday_not_repeat).apply {
            setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
                override fun onCheckedChanged(view: SlideButton?, isChecked: Boolean) {
                    // The holiday option applies only in repeat mode; otherwise the switch is set
                    // back off. A new value is held only in timeTable until the next save.
                    if (timeTable.autoRepeat) {
                        timeTable.skipHoliday = isChecked
                    } else {
                        view?.setChecked(false)
                        requireActivity().toast("请先开启重复排班")
                    }
                }
            })
        }

        requireView().findViewById<FrameLayout>(R.id.btn_rate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The frequency alternates between daily (0) and weekly (1); any other value, such
                // as -1, goes to daily.
                when (timeTable.clock) {
                    0 -> timeTable.clock = 1
                    1 -> timeTable.clock = 0
                    else -> timeTable.clock = 0
                }
                // All elements are dropped, so switching frequency discards the hours entered
                // under the old one.
                timeTable.element.clear()
                updateUI()
            }
        })

        requireView().findViewById<CheckBox>(R.id.check_night).setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The hour grid's data is replaced in place, with all 24 hours when checked and 8
                // to 23 when not; updateUI then reapplies the selection.
                if (isChecked) {
                    dateAdapter.data.clear()
                    dateAdapter.data.addAll(timeList)
                } else {
                    dateAdapter.data.clear()
                    dateAdapter.data.addAll(dayTimeList)
                }
                updateUI()

            }
        })

        // Saves with messages shown, then refreshes the booked slots; skipAppointment starts right
        // away and does not wait for the save to finish.
        requireView().findViewById<WittyButton>(R.id.btn_save).setOnClickListener {
            saveTimeTable()
            skipAppointment()
        }
    }


    /**
     * Marks the selected date's booked hours as dots in the hour grid. Repeat mode and dates
     * without hours clear the dots. Otherwise a current account id is needed; without one, nothing
     * is fetched and the dots stay as they were.
     */
    internal fun skipAppointment() {
        if (timeTable.autoRepeat) {
            dateAdapter.setDotSelectedList(null)
        } else {
            timeTable.getElement(requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar?.timeInMillis ?: 0)?.piece.let {
                if (it.isNullOrEmpty()) {
                    dateAdapter.setDotSelectedList(null)
                    // let is inline, so this return leaves skipAppointment; a missing element and
                    // an empty piece both count as no hours.
                    return
                }
                accountManager.currentAccount?.id?.let {
                    // 获取当前日历时间的毫秒
                    val startTime = Calendar.getInstance().apply {
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis

                    // The query runs from today at midnight to midnight on the same day of the
                    // month two months later; Calendar.add clamps the 31st to the last day of a
                    // shorter month.
                    val endTime = Calendar.getInstance().apply {
                        // 设置为两月后
                        add(Calendar.MONTH, MAX_AVAILABLE_MONTH)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }.timeInMillis

                    (activity as? BaseActivity)?.showLoading()
                    // The loading indicator shown before this call is dismissed first thing in the
                    // callback, whatever the result.
                    ApiHelper.INSTANCE.checkTimetable(lifecycleScope, it, startTime, endTime) {
                        runGlobalMain {
                            (activity as? BaseActivity)?.dismissLoading()
                            if (it.isSuccess) {
                                it.success?.let {
                                    // An empty result clears the dots of the date shown before.
                                    if (it.isEmpty()) {
                                        dateAdapter.setDotSelectedList(null)
                                        return@runGlobalMain
                                    }

                                    // Hours are kept only for appointments that start on the
                                    // selected date at an hour the date's element contains; an
                                    // appointment starting at 14:00 on that date, with 14 in
                                    // piece, adds 14.
                                    val list = ArrayList<Int>()
                                    try {
                                        val selectedDate = requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar.timeInMillis

                                        it.forEach {
                                            // Days are compared as yyyy-MM-dd strings, so the time
                                            // of day in either value does not matter.
                                            if (it.startTime.toTime("yyyy-MM-dd") != selectedDate.toTime("yyyy-MM-dd")) {
                                                return@forEach
                                            }

                                            // 起始时间
                                            val startHour = it.startTime.toTime("HH").toInt()
                                            // 选中日期的排课
                                            val day = timeTable.getElement(requireView().findViewById<CalendarView>(R.id.weekCalendarView).selectedCalendar?.timeInMillis ?: 0)
                                            if (day?.piece?.contains(startHour) == true) {
                                                list.add(startHour)
                                            }
                                        }
                                    } catch (e: Exception) {
                                        // An exception, for example from toInt on the hour text,
                                        // stops the loop, and the hours collected before it are
                                        // still shown.
                                        e.printStackTrace()
                                    }

                                    dateAdapter.setDotSelectedList(list)

                                }
                            } else {
                                context?.toast("获取预约信息失败")
                                // When the request fails, every hour from 0 to 23 is marked as a
                                // dot.
                                dateAdapter.setDotSelectedList(timeList)
                            }
                        }
                    }
                }

            }
        }
    }
    /**
     * Hands the result of timeTable.copy() to accountManager.setTimetable, with a loading
     * indicator shown until the callback runs. On success it can show a message and then runs
     * success. On failure it can show the returned message, or a default one when that is null,
     * and then runs error. Callers that pass showToast false report the outcome themselves.
     */
    internal fun saveTimeTable(showToast: Boolean = true, success: (() -> Unit)? = null, error: (() -> Unit)? = null) {
        (activity as? BaseActivity)?.showLoading()
        timeTable.let {
            accountManager.setTimetable(lifecycleScope, it.copy()) { isSuccess, msg ->
                (activity as? BaseActivity)?.dismissLoading()
                if (isSuccess) {
                    if (showToast) {
                        context?.toast("保存成功")
                    }
                    success?.invoke()
                } else {
                    if (showToast) {
                        context?.toast(msg ?: "保存失败")
                    }
                    error?.invoke()
                }
            }
        }
    }


    /**
     * Fetches booked slots only when the value changes from false to true; setting true twice in a
     * row fetches once, and setting false fetches nothing.
     */
    var fVisible by Delegates.observable(false) { _, oldValue, newValue ->
        if (newValue != oldValue && newValue) {
            skipAppointment()
        }
    }
}
