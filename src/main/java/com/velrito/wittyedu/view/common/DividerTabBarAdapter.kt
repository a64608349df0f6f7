/*
 * Adds a one-row tab bar to a delegate-adapter list, placed by the given LayoutHelper. Tabs and
 * the callback are set on the WittyTabBar once, when a holder is created. Binding leaves the
 * holder unchanged. Each tab change is forwarded as its id to selectChangeCallBack, and nothing
 * happens when that callback is null.
 */
package com.velrito.wittyedu.view.common

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseDelegateAdapter
import com.velrito.wittyedu.widget.WittyTabBar

/**
 * 通用Divider TabBar
 */
class DividerTabBarAdapter(
        private val layoutHelper: LayoutHelper,
        val tabs : MutableList<String>,
        val selectChangeCallBack : ((Int) -> Unit)? = null
        ) : BaseDelegateAdapter<String, DividerTabBarAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.item_divider_tab_bar))

    override fun onCreateLayoutHelper() = layoutHelper

    /**
     * Empty because all setup happens in the ViewHolder's init block, so a reused holder keeps the
     * tabs it was created with.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    override fun getItemCount() = 1

    inner class ViewHolder(itemView: View):  RecyclerView.ViewHolder(itemView) {

        private val tabBar : WittyTabBar

        init {
            tabBar = itemView.findViewById(R.id.tab_bar)
            tabBar.setTabs(tabs)
            // The callback is read on each tab change, so a null callback just drops the event.
            tabBar.setSelectChangeCallBack {
                tabId -> selectChangeCallBack?.invoke(tabId)
            }
        }
    }
}
