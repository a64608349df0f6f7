/*
 * Shows a list of image URL strings, one image per row, loading each string into the row's
 * ShapeableImageView when the row is bound.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.view.base.BaseAdapter

class PrepareImageAdapter : BaseAdapter<String, PrepareImageAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_prepare_image))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder and reused each time the holder is rebound to a new string.
         */
        private val image: ShapeableImageView = itemView.findViewById(R.id.image)

        fun bind(string: String) {
            image.loadImage(string)
        }

    }

}
