/*
 * Lists the text notes one per row; the delete icon removes a note from the adapter's own list. No
 * callback reports the removal, so the adapter's items are the only record of it.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.view.base.BaseAdapter

/**
 * The lesson's text notes, one row each; the delete icon drops a note from the list.
 */
class PrepareTextAddAdapter : BaseAdapter<String, PrepareTextAddAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_prepare_text_add))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val text = itemView.findViewById<TextView>(R.id.tv_text)
        private val delete = itemView.findViewById<ImageView>(R.id.delete)

        init {
            // The row's position is taken at click time, so the right note is removed even after
            // earlier rows were deleted.
            delete.setOnClickListener {
                it.repeatClickLock()
                doWithPosition { remove(it) }
            }
        }

        /**
         * Only the text is bound; the delete listener is set once per holder in init.
         */
        fun bind(string: String) {
            text.text = string
        }
    }
}
