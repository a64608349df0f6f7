/*
 * Adds a one-row divider title to a delegate-adapter list, placed by the given LayoutHelper. The
 * ViewHolder passes the showMore flag to the WittyDividerTitle once, when it is created. The title
 * text is set again on every bind. The inner holder reads the adapter's title and showMore values
 * directly.
 */
package com.velrito.wittyedu.view.common

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.android.vlayout.LayoutHelper
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseDelegateAdapter
import com.velrito.wittyedu.widget.WittyDividerTitle

/**
 * 通用Divider标题
 */
class DividerTitleAdapter(
        private val layoutHelper: LayoutHelper,
        val title : String,
        val showMore : Boolean = true
) : BaseDelegateAdapter<String, DividerTitleAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ViewHolder = ViewHolder(parent.inflate(R.layout.item_divider_title))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind()
    }

    override fun onCreateLayoutHelper() = layoutHelper

    override fun getItemCount() = 1

    inner class ViewHolder(itemView: View):  RecyclerView.ViewHolder(itemView) {

        private val dividerTitle : WittyDividerTitle

        init {
            dividerTitle = itemView.findViewById(R.id.divider_title)
            // Applied only at creation, so it holds for the holder's whole life.
            dividerTitle.showMore(showMore)
        }

        fun bind() {
            // Called from onBindViewHolder on every bind, so a reused holder gets the title set
            // again.
            dividerTitle.setTitleText(title)
        }
    }

}
