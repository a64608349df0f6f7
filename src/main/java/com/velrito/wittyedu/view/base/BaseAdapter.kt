/*
 * Keeps a private ArrayList as the adapter's only data and pairs each change with the matching
 * RecyclerView notification, so rows should change only through these methods. Single-row edits
 * send exact insert, change or remove events; clear and reset redraw everything.
 */
package com.velrito.wittyedu.view.base

import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView adapter that owns its list; every change notifies the view.
 */
abstract class BaseAdapter<T, VH : RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private val data = ArrayList<T>()

    /**
     * Read-only view of the live list, not a copy, so it changes as the adapter changes.
     */
    val items: List<T>
        get() = data

    override fun getItemCount(): Int = data.size

    fun getItem(position: Int): T = data[position]

    fun contains(item: T): Boolean = data.contains(item)

    fun indexOf(item: T): Int = data.indexOf(item)

    fun add(item: T) {
        data.add(item)
        notifyItemInserted(data.size - 1)
    }

    fun add(index: Int, item: T) {
        data.add(index, item)
        notifyItemInserted(index)
    }

    operator fun set(index: Int, item: T) {
        data[index] = item
        notifyItemChanged(index)
    }

    fun addAll(list: Collection<T>) {
        // The old size is the first new position: 3 rows plus 2 gives a range insert at 3 for 2
        // rows.
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    fun remove(position: Int) {
        data.removeAt(position)
        notifyItemRemoved(position)
    }

    fun remove(item: T) {
        val index = data.indexOf(item)
        if (index >= 0) remove(index)
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole list; null entries are dropped.
     */
    fun reset(list: List<T?>) {
        data.clear()
        data.addAll(list.filterNotNull())
        notifyDataSetChanged()
    }
}
