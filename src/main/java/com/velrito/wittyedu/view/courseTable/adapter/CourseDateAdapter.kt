/*
 * Lays out hour slots as time labels that the user toggles in and out of a selection, while hours
 * in the occupied list are not toggled and go to a separate callback instead. Both lists are
 * replaced wholesale by their setters, and every change redraws the whole list.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.widget.WittyTextView

/**
 * 课表日期适配器
 */
class CourseDateAdapter : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.item_my_course_date) {

    /** 已选时间段列表 */
    private val selectedList = arrayListOf<Int>()
    /**
     * Returns the live list, not a copy, so changes made through it skip notifyDataSetChanged.
     */
    fun getSelectedList(): ArrayList<Int> = selectedList

    /** 已占用时间段列表 */
    private val dotSelectedList = arrayListOf<Int>()
    /**
     * Null or empty input just clears the occupied hours.
     */
    fun setDotSelectedList(list: ArrayList<Int>?) {
        if (list == null || list.isEmpty()) {
            dotSelectedList.clear()
            notifyDataSetChanged()
            return
        }
        dotSelectedList.clear()
        dotSelectedList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Hours already selected are ignored, so this path adds no duplicates.
     */
    fun addSelected(i: Int) {
        if (!selectedList.contains(i)) {
            selectedList.add(i)
            notifyDataSetChanged()
        }
    }

    fun setSelectedList(list: ArrayList<Int>?) {
        if (list == null || list.isEmpty()) {
            selectedList.clear()
            notifyDataSetChanged()
            return
        }
        selectedList.clear()
        selectedList.addAll(list)
        notifyDataSetChanged()
    }

    fun clearSelected() {
        selectedList.clear()
        notifyDataSetChanged()
    }

    /**
     * Linear scan over the selection, giving the same result as selectedList.contains(index).
     */
    fun isSelected(index : Int): Boolean {
        getSelectedList().forEach {
            if (it == index) {
                return true
            }
        }
        return false
    }

    /** 选中回调监听，参数：选中的时间段 */
    var selectChangeListener: ((Int) -> Unit)? = null

    /** 已预约时间段选中回调监听，参数：选中的时间段 */
    var dotSelectChangeListener: ((Int) -> Unit)? = null

    override fun convert(holder: BaseViewHolder, item: Int) {
        val wtvTime = holder.getView<WittyTextView>(R.id.wtvTime)
        wtvTime.text = getTime(item)
        wtvTime.isSelected = selectedList.contains(item)
        holder.itemView.setOnClickListener {
            // Occupied hours take priority: clicking one calls dotSelectChangeListener and leaves
            // the selection unchanged, even if that hour is selected.
            if (dotSelectedList.contains(item)) {
                dotSelectChangeListener?.invoke(item)
                return@setOnClickListener
            }
            if (selectedList.contains(item)) {
                selectedList.remove(item)
            } else {
                selectedList.add(item)
            }
            // The list is updated before the listener runs, so the callback sees the new
            // selection; clicking 9 twice adds it and then removes it.
            notifyDataSetChanged()
            selectChangeListener?.invoke(item)
        }
    }

    /** 根据小时获得时间段
     * 7 -> "07:00"
     */
    private fun getTime(i: Int): String {
        return String.format("%02d:00", i)
    }
}
