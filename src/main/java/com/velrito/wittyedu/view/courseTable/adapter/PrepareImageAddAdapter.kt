/*
 * Lays out a grid whose items are of mixed types: the PLACEHOLDER add slot from
 * PrepareVideoAddAdapter, local path Strings and server-side NetMediaModel entries. Tapping the
 * placeholder calls clickAdd, and tapping any other item passes that item to clickItem. Delete
 * removes the row and appends a placeholder if none is left. Only NetMediaModel deletions are
 * reported through clickDelete; a local path simply leaves the list.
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

/**
 * The image counterpart of PrepareVideoAddAdapter: the PLACEHOLDER string is the add slot, other
 * Strings are picked local paths, NetMediaModel entries are images already on the server.
 */
class PrepareImageAddAdapter(
    val clickItem: ((Any) -> Unit)? = null,
    val clickAdd: (() -> Unit)? = null,
    val clickDelete: ((NetMediaModel) -> Unit)? = null,
) : BaseAdapter<Any, PrepareImageAddAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.item_prepare_image_add))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val image = itemView.findViewById<ShapeableImageView>(R.id.image)
        private val delete = itemView.findViewById<ImageView>(R.id.delete)

        init {
            itemView.setOnClickListener {
                it.repeatClickLock()
                doWithPosition {
                    // `when` compares by equality against PLACEHOLDER first; every other item,
                    // whatever its type, goes to clickItem.
                    when (val item = getItem(it)) {
                        PrepareVideoAddAdapter.PLACEHOLDER -> clickAdd?.invoke()
                        else -> clickItem?.invoke(item)
                    }
                }
            }
            delete.setOnClickListener {
                it.repeatClickLock()
                doWithPosition {
                    // The item is read before remove so it can still be reported after the row is
                    // gone.
                    val removeItem = getItem(it)
                    remove(it)
                    // The placeholder is appended at the end. For example, a full grid [a, b, c,
                    // d] with no add slot becomes [a, c, d, PLACEHOLDER] after deleting b.
                    if (contains(PrepareVideoAddAdapter.PLACEHOLDER).not()) {
                        add(PrepareVideoAddAdapter.PLACEHOLDER)
                    }
                    // Deleting a local path or the placeholder itself calls nothing; only images
                    // already on the server are reported.
                    if (removeItem is NetMediaModel) {
                        clickDelete?.invoke(removeItem)
                    }
                }
            }
        }

        fun bind(media: Any) {
            // The placeholder is matched before the type checks. An item of any other type leaves
            // the recycled holder showing whatever it was last bound to.
            when (media) {
                PrepareVideoAddAdapter.PLACEHOLDER -> {
                    image.loadImageFromResource(R.drawable.svg_upload_material)
                    delete.gone()
                }
                is String -> {
                    image.loadImage(media)
                    delete.visible()
                }
                is NetMediaModel -> {
                    image.loadImage(media.image)
                    delete.visible()
                }
            }
        }
    }
}
