/*
 * A RecyclerView adapter for a mixed list of media items, in which the PLACEHOLDER string stands
 * for an "add" tile, any other String is an image address and NetMediaModel items carry their own
 * image. Each ViewHolder installs its click listeners once, in init, and reads the current item
 * from the adapter only when a click happens. Tapping the tile calls clickAdd and tapping any
 * other item calls clickItem. The delete button removes the row itself, puts the tile back if the
 * list has lost it, and only then reports NetMediaModel removals through clickDelete.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.loadImageFromResource
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.view.base.BaseAdapter

class PrepareVideoAddAdapter(
    val clickItem: ((Any) -> Unit)? = null,
    val clickAdd: (() -> Unit)? = null,
    val clickDelete: ((NetMediaModel) -> Unit)? = null,
) : BaseAdapter<Any, PrepareVideoAddAdapter.ViewHolder>() {

    companion object {
        /**
         * Items are compared to this value with string equality, so any String item equal to it is
         * treated as the add tile rather than as an image address.
         */
        const val PLACEHOLDER = "placeholder"
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_prepare_video_add))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * It is an inner class so its listeners can call the adapter's getItem, remove, contains and
     * add.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<ShapeableImageView>(R.id.image)
        private val play = itemView.findViewById<ImageView>(R.id.play)
        private val delete = itemView.findViewById<ImageView>(R.id.delete)

        init {
            itemView.setOnClickListener {
                it.repeatClickLock()
                doWithPosition {
                    getItem(it).let {
                        when (it) {
                            // The when uses equals, so a NetMediaModel item never matches this
                            // branch and always goes to clickItem.
                            PLACEHOLDER -> {
                                clickAdd?.invoke()
                            }
                            else -> {
                                clickItem?.invoke(it)
                            }
                        }
                    }
                }
            }
            delete.setOnClickListener {
                it.repeatClickLock()
                doWithPosition {
                    // The item is read before remove, because afterwards the same index points to
                    // the next item or to no item.
                    val removeItem = getItem(it)
                    remove(it)
                    // keep the "add" slot available once an item has been removed
                    if (contains(PLACEHOLDER).not()) {
                        add(PLACEHOLDER)
                    }
                    // Removed String items are dropped without a callback; only a NetMediaModel is
                    // passed to clickDelete.
                    when (removeItem){
                        is NetMediaModel ->{
                            clickDelete?.invoke(removeItem)
                        }
                    }
                }
            }
        }

        fun bind(media: Any) {
            when (media) {
                is String -> {
                    when (media) {
                        PLACEHOLDER -> {
                            image.loadImageFromResource(R.drawable.svg_upload_material)
                            // Both the play and delete icons are hidden here and shown in the
                            // other branches, because recycled holders keep whatever visibility
                            // the previous item set.
                            play.gone()
                            delete.gone()
                        }
                        else -> {
                            image.loadImage(media)
                            play.visible()
                            delete.visible()
                        }
                    }
                }
                is NetMediaModel -> {
                    image.loadImage(media.image)
                    play.visible()
                    delete.visible()
                }
            }
        }

    }
}
