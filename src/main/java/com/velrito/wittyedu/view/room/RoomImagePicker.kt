/*
 * Shows a bottom-sheet dialog with a horizontal strip of media thumbnails. Tapping a thumbnail
 * closes the sheet and passes that item's model to the optional callback. setData hands a new list
 * to the adapter and returns the dialog, so setup can chain, for example RoomImagePicker(ctx) { …
 * }.setData(list).show().
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.width
import com.velrito.wittyedu.manager.media.IDMediaModel
import com.velrito.wittyedu.view.base.BaseAdapter

class RoomImagePicker(context: Context, callback: ((IDMediaModel) -> Unit)? = null) : BottomSheetDialog(context, R.style.RoomDialog) {

    private val adapter: ImageAdapter

    init {
        adapter = ImageAdapter(callback)

        setContentView(R.layout.dialog_room_image_picker)
        // Clears the background of the Material bottom-sheet container so only the layout's own
        // background is drawn.
        window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)

        findViewById<RecyclerView>(R.id.picker_list)!!.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.picker_list)!!.adapter = adapter
        // Turns off item animations so swapping in new data redraws without them.
        findViewById<RecyclerView>(R.id.picker_list)!!.itemAnimator = null


        findViewById<ImageView>(R.id.btn_down)!!.setOnClickListener {
            dismiss()
        }
    }

    fun setData(data: List<IDMediaModel>): RoomImagePicker {
        adapter.reset(data)
        return this
    }

    /**
     * An inner class so that its holders can call the enclosing dialog's dismiss().
     */
    inner class ImageAdapter(val itemClick: ((IDMediaModel) -> Unit)? = null) : BaseAdapter<IDMediaModel, ImageAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val image: ImageView = itemView.findViewById(R.id.image)

            init {
                // The sheet is dismissed first. The clicked model is then looked up through the
                // position that doWithPosition supplies, and is passed to itemClick if one was
                // given.
                image.setOnClickListener {
                    dismiss()
                    doWithPosition { i ->
                        itemClick?.invoke(getItem(i))
                    }
                }
            }

            fun bind(media: IDMediaModel) {
                image.loadImage(media.filePath)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = parent.inflate(R.layout.item_room_image_picker)
            // Every thumbnail cell gets a fixed width of 88dp, converted to pixels for the current
            // screen density.
            v.width(v.context.dip(88))
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

    }


}
