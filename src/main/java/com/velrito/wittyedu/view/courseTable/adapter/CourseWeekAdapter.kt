/*
 * Shows a row of weekday cells with one selectable cell and an optional dot per cell. Labels come
 * from each cell's position rather than its value, while the click callback reports the value.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.view.View

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.widget.WittyLayout
import com.velrito.wittyedu.widget.WittyTextView

class CourseWeekAdapter(list: ArrayList<Int>) :
    BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_my_course_date) {

    /** 选中回调监听，参数：选中项 */
    var selectChangeListener: ((Int) -> Unit)? = null

    /**
     * Position of the selected cell; -1 matches no position, so no cell starts selected.
     */
    var selectedItem: Int = -1

    /**
     * Per position, true hides the dot and false shows it; callers replace entries to mark days.
     */
    var statusArray: Array<Boolean> = Array(data.size) { true }

    init{
        // Resized to the given list before setList, so every bound position has an entry when
        // convert indexes it.
        statusArray = Array(list.size) { true }
        setList(list)
    }

    override fun convert(holder: BaseViewHolder, item: Int) {
        val wtvWeek = holder.getView<WittyTextView>(R.id.wtvTime)
        val dotLayout = holder.getView<WittyLayout>(R.id.dot_view)
        wtvWeek.text = getWeek(holder.adapterPosition)
        if(selectedItem == holder.adapterPosition){
            // The selected cell gets a white dot, the others the theme colour.
            dotLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.white))
            wtvWeek.isSelected = true
        } else {
            dotLayout.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorTheme))
            wtvWeek.isSelected = false
        }
        if(statusArray[holder.adapterPosition]){
            dotLayout.visibility = View.GONE
        } else {
            dotLayout.visibility = View.VISIBLE
        }
        holder.itemView.setOnClickListener {
            // Only one cell is selected at a time; the whole list is redrawn so the old selection
            // is cleared.
            selectedItem = holder.layoutPosition
            notifyDataSetChanged()
            selectChangeListener?.invoke(item)
        }
    }

    /** 根据位置获得星期
     * 1 -> "周一"
     */
    private fun getWeek(i : Int): String {
        // Position 0 is Sunday, e.g. position 3 shows 周三; positions from 7 up show the bare
        // number.
        return when(i) {
            0 -> "周日"
            1 -> "周一"
            2 -> "周二"
            3 -> "周三"
            4 -> "周四"
            5 -> "周五"
            6 -> "周六"
            else -> i.toString()
        }
    }
}
