/*
 * Shows a list of strings in a bottom sheet, numbered from 1, and keeps at most one row selected.
 * setData hands the strings to the adapter. Tapping a row moves the adapter's selected index,
 * whose observer redraws the old and new rows, and then reports the tapped text to the callback.
 * When the dialog closes, the callback gets the current selection, or null if nothing was tapped,
 * and the selection is cleared so the next showing starts with no row marked.
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.view.base.BaseAdapter
import kotlinx.android.synthetic.main.dialog_room_text_picker.*
import kotlin.properties.Delegates

class RoomTextPicker(context: Context, callback: ((text: String?, type: Int) -> Unit)? = null) :
    BottomSheetDialog(context, R.style.RoomDialog) {

    // type 0: an item was clicked, type 1: the dialog was dismissed
    private val adapter = TextAdapter { text ->
        callback?.invoke(text, 0)
    }

    init {
        setContentView(R.layout.dialog_room_text_picker)
        // Makes the Material bottom-sheet container transparent so only the layout's own
        // background is drawn.
        window?.findViewById<ViewGroup>(R.id.design_bottom_sheet)
            ?.setBackgroundResource(android.R.color.transparent)

        picker_list.layoutManager = LinearLayoutManager(context)
        picker_list.adapter = adapter
        // With no item animator, the two notifyItemChanged calls made on each selection change
        // redraw rows without the default change animation.
        picker_list.itemAnimator = null

        btn_down.setOnClickListener {
            dismiss()
        }

        setOnDismissListener {
            // This must come before clearSelect, since clearing first would always report null.
            callback?.invoke(adapter.selectedText, 1)
            adapter.clearSelect()
        }
    }

    fun setData(data: List<String>): RoomTextPicker {
        adapter.reset(data)
        return this
    }

    class TextAdapter(val itemClick: ((text: String) -> Unit)? = null) :
        BaseAdapter<String, TextAdapter.ViewHolder>() {

        /**
         * A change from 1 to 3 rebinds rows 1 and 3, so only those two rows update their selected
         * look; setting the same index again does nothing.
         */
        private var selectedIndex by Delegates.observable(-1) { _, oldValue, newValue ->
            if (newValue != oldValue) {
                notifyItemChanged(oldValue)
                notifyItemChanged(newValue)
            }
        }

        /**
         * Null when no row is selected, otherwise the string at the selected index.
         */
        val selectedText
            get() = if (selectedIndex == -1) null else getItem(selectedIndex)

        fun clearSelect() {
            selectedIndex = -1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TextAdapter.ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_room_text_picker))
        }

        override fun onBindViewHolder(holder: TextAdapter.ViewHolder, position: Int) {
            holder.bind(position)
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val text: TextView = itemView.findViewById(R.id.text)

            init {
                itemView.setOnClickListener {
                    doWithPosition { p ->
                        selectedIndex = p
                        // The index is updated before the callback runs, so the row is already
                        // marked when the caller reacts.
                        itemClick?.invoke(getItem(p))
                    }
                }
            }

            fun bind(position: Int) {
                // Numbers rows from 1 with an ideographic comma, e.g. position 0 holding "apple"
                // shows "1、apple".
                text.text = "${position + 1}、${getItem(position)}"
                // The selected state is what lets the row's drawables show it as chosen.
                text.isSelected = position == selectedIndex
            }
        }
    }
}
