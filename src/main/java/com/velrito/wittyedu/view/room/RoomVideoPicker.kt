/*
 * Shows media items as a horizontal row of cover images with durations in a bottom sheet. Tapping
 * a cover closes the dialog and passes that item to the callback. No selection is kept between
 * showings. VideoAdapter is an inner class so that its view holders can call dismiss on the
 * enclosing dialog, and setData replaces the items through the adapter's reset.
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.toDuration
import com.velrito.wittyedu.common.ext.width
import com.velrito.wittyedu.manager.media.IDMediaModel
import com.velrito.wittyedu.view.base.BaseAdapter
import kotlinx.android.synthetic.main.dialog_room_image_picker.*

class RoomVideoPicker(context: Context, callback: ((item: IDMediaModel) -> Unit)? = null) :
    BottomSheetDialog(context, R.style.RoomDialog) {

    // The caller's callback is used directly as the item-click handler; with a null callback, a
    // tap only closes the dialog.
    private val adapter = VideoAdapter(callback)

    init {
        setContentView(R.layout.dialog_room_image_picker)
        window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        // Scrolls left to right, not reversed.
        picker_list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        picker_list.adapter = adapter
        picker_list.itemAnimator = null

        btn_down.setOnClickListener {
            dismiss()
        }
    }

    fun setData(data: List<IDMediaModel>): RoomVideoPicker {
        adapter.reset(data)
        return this
    }

    inner class VideoAdapter(val itemClick: ((item: IDMediaModel) -> Unit)? = null) :
        BaseAdapter<IDMediaModel, VideoAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = parent.inflate(R.layout.item_room_video_picker)
            // Every tile gets the same width from dip(88), set before the holder is built, so the
            // row's tiles line up evenly whatever the layout declares.
            view.width(view.context.dip(88))
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            private val image: ImageView = itemView.findViewById(R.id.image)
            private val duration: TextView = itemView.findViewById(R.id.duration)

            init {
                image.setOnClickListener {
                    // Dismissing does not clear the adapter, so getItem still finds the tapped
                    // item afterwards.
                    dismiss()
                    doWithPosition { p -> itemClick?.invoke(getItem(p)) }
                }
            }

            fun bind(media: IDMediaModel) {
                image.loadImage(media.coverPath)
                // The stored duration is scaled by 1000 before formatting, e.g. 90 is passed to
                // toDuration as 90000.
                duration.text = (1000L * media.duration).toDuration()
            }
        }
    }
}
