/*
 * Shows a list of titled icons and keeps track of one selected row. A click stores that row in
 * selectedIndex, whose observer refreshes the old and new rows, and then passes the position to
 * the optional itemClick. bind draws the selected row with the theme color and every other row in
 * white.
 */
package com.velrito.wittyedu.view.dialog

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseAdapter
import kotlin.properties.Delegates

class PickerTextAdapter(val itemClick: ((Int) -> Unit)? = null) : BaseAdapter<PickerTextAdapter.ItemModel, PickerTextAdapter.ViewHolder>() {

    /**
     * Starts at row 0. Moving from 0 to 2 refreshes rows 0 and 2, so the old row is redrawn as
     * unselected; assigning the current value refreshes nothing.
     */
    var selectedIndex: Int by Delegates.observable(0) { _, oldValue, newValue ->
        if (newValue != oldValue) {
            notifyItemChanged(oldValue)
            notifyItemChanged(newValue)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val text: TextView = itemView.findViewById(R.id.tv_title)
        private val icon: ImageView = itemView.findViewById(R.id.iv_icon)

        init {
            itemView.setOnClickListener {
                doWithPosition { position ->
                    selectedIndex = position
                    itemClick?.invoke(position)
                }
            }
        }

        fun bind(position: Int) {
            text.text = getItem(position).title
            icon.setImageResource(getItem(position).iconResId)
            // The icon's selected state is set here and also decides the text color below.
            icon.isSelected = position == selectedIndex
            if (icon.isSelected) {
                text.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorTheme))
            } else {
                text.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_beauty_picker))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(position)

    data class ItemModel(val title: String, @DrawableRes val iconResId: Int, var progress: Int)
}
