/*
 * Adds one gray divider row to a delegate-adapter list. getItemCount is always 1, binding does
 * nothing, and the row's placement comes from the LayoutHelper given in the constructor.
 */
package com.velrito.wittyedu.view.common

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseDelegateAdapter

class DividerAdapter(private val layoutHelper: LayoutHelper) : BaseDelegateAdapter<String, DividerAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.item_divider_gray))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

    }

    override fun onCreateLayoutHelper() = layoutHelper

    inner class ViewHolder(itemView: View)  : RecyclerView.ViewHolder(itemView) {

    }

    override fun getItemCount() = 1
}
