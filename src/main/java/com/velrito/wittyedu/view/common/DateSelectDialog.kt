/*
 * Shows a dialog where the user picks a calendar day and toggles any number of time-slot strings
 * in a two-column grid, then passes both to a callback on OK. initData wires it all together. The
 * adapter keeps the toggled slots in checkList, and the calendar listener writes the picked day
 * into the shared calendar field. The OK button dismisses the dialog and packs both values into a
 * SelectedBean. selectType only changes which sections are visible, so a hidden date section still
 * passes on the calendar's current selection.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseAdapter
import com.velrito.wittyedu.view.base.BaseDialog
import com.velrito.wittyedu.widget.WittyButton
import java.io.Serializable
import java.util.ArrayList

class DateSelectDialog(
    context: Context,
    private val selectType: SelectType = SelectType.ALL,
    private val onOkListener: ((SelectedBean) -> Unit)? = null
) : BaseDialog(context) {

    /**
     * Latest picked day. It is seeded from the CalendarView's selection in initData and replaced
     * on each select event, and it stays null if the layout has no calendarView.
     */
    private var calendar: Calendar? = null

    override fun initLayout(): Int = R.layout.dialog_date_select

    override fun initData() {
        val adapter = Adapter()
        // Each slot's text is both what is shown and what is stored in checkList, so two equal
        // strings would toggle together.
        adapter.addAll(arrayListOf("09:00-09:40", "09:01-09:41", "09:02-09:42", "09:03-09:43", "09:04-09:44", "09:05-09:45"))

        findViewById<RecyclerView>(R.id.recyclerView)?.apply {
            layoutManager = GridLayoutManager(this@DateSelectDialog.context, 2)
            // With no animator, notifyItemChanged redraws a toggled cell at once instead of
            // cross-fading it.
            itemAnimator = null
            this.adapter = adapter
            addItemDecoration(MyItemDecoration(this@DateSelectDialog.context.dip(8), 1))
        }

        findViewById<WittyButton>(R.id.btn_cancel)?.setOnClickListener { dismiss() }
        findViewById<WittyButton>(R.id.btn_ok)?.setOnClickListener {
            dismiss()
            // Passes the adapter's own list, not a copy, so the callback sees the same ArrayList
            // the adapter mutates.
            onOkListener?.invoke(SelectedBean(calendar, adapter.checkList))
        }
        findViewById<CalendarView>(R.id.calendarView)?.apply {
            setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
                override fun onCalendarOutOfRange(outOfRange: Calendar?) = Unit

                override fun onCalendarSelect(selected: Calendar?, isClick: Boolean) {
                    calendar = selected
                }
            })
            // The title is rebuilt on each month swipe as year, then 年, then month, then 月.
            setOnMonthChangeListener { year, month ->
                this@DateSelectDialog.findViewById<TextView>(R.id.tv_title).text = "${year}年${month}月"
            }
            // Seeding here means pressing OK without tapping a day still returns the calendar's
            // current selection.
            calendar = selectedCalendar
            this@DateSelectDialog.findViewById<TextView>(R.id.tv_title).text = "${calendar?.year}年${calendar?.month}月"
        }

        // ALL shows both sections, DATE hides the slot grid and TIME hides the calendar; the
        // result is built the same way in every case.
        when (selectType) {
            SelectType.ALL -> {
                findViewById<LinearLayout>(R.id.date_layout)?.apply { visibility = View.VISIBLE }

                findViewById<LinearLayout>(R.id.time_layout)?.apply { visibility = View.VISIBLE }
            }

            SelectType.DATE -> {
                findViewById<LinearLayout>(R.id.date_layout)?.apply { visibility = View.VISIBLE }

                findViewById<LinearLayout>(R.id.time_layout)?.apply { visibility = View.GONE }
            }

            SelectType.TIME -> {
                findViewById<LinearLayout>(R.id.date_layout)?.apply { visibility = View.GONE }
                findViewById<LinearLayout>(R.id.time_layout)?.apply { visibility = View.VISIBLE }
            }
        }
    }

    data class SelectedBean(val calendar: Calendar?, val checked: ArrayList<String>) : Serializable

    enum class SelectType {
        ALL,
        DATE,
        TIME
    }

    inner class Adapter : BaseAdapter<String, RecyclerView.ViewHolder>() {

        /**
         * Holds checked slots in tap order, matched by string equality rather than by position.
         */
        var checkList = ArrayList<String>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            ViewHolder(parent.inflate(R.layout.item_date_select_dialog))

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as ViewHolder).bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val content = itemView.findViewById<TextView>(R.id.content)

            init {
                itemView.setOnClickListener {
                    doWithPosition {
                        val string = getItem(it)
                        // Toggles membership; contains and remove compare with equals, so the
                        // first matching string is removed.
                        if (checkList.contains(string)) checkList.remove(string) else checkList.add(string)
                        notifyItemChanged(it)
                    }
                }
            }

            fun bind(string: String) {
                content.text = string
                // Checked slots get white text on the selected shape, and unchecked ones get the
                // title color on the plain shape.
                if (checkList.contains(string)) {
                    content.setTextColor(ContextCompat.getColor(context, R.color.white))
                    content.setBackgroundResource(R.drawable.shape_item_selected)
                } else {
                    content.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                    content.setBackgroundResource(R.drawable.shape_item_select)
                }
            }
        }
    }
}
