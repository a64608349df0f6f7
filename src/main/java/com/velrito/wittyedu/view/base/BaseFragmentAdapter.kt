package com.velrito.wittyedu.view.base

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * ViewPager2 adapter over a list of page keys; subclasses build each page's fragment.
 */
abstract class BaseFragmentAdapter<T>(fm: FragmentManager, lifecycle: Lifecycle) : FragmentStateAdapter(fm, lifecycle) {

    private val data = ArrayList<T>()

    fun getItem(position: Int): T = data[position]

    fun addAll(list: List<T>) {
        val start = data.size
        data.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    override fun getItemCount(): Int = data.size
}
