/*
 * Bottom sheet that lists plain text actions. ActionAdapter reports a tapped row, which the dialog
 * forwards to callback before closing. The overridden dismiss then reports -1, so picking the
 * third action sends 2 and then -1, while the cancel button sends only -1.
 */
package com.velrito.wittyedu.view.dialog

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

class SimplePickerDialog(context: Context, actions: Array<String>, showCancel: Boolean = true, val callback: ((position: Int) -> Unit)? = null) : BottomSheetDialog(context) {

    /**
     * Declared before init, so it already exists when the block attaches it to the list.
     */
    private val adapter = ActionAdapter { position ->
        callback?.invoke(position)
        dismiss()
    }

    init {
        setContentView(R.layout.dialog_simple_picker)

        // The divider and the cancel button are shown or hidden together.
        if (showCancel) {
            findViewById<View>(R.id.divider)!!.visibility = View.VISIBLE
            findViewById<TextView>(R.id.cancel)!!.visibility = View.VISIBLE
        } else {
            findViewById<View>(R.id.divider)!!.visibility = View.GONE
            findViewById<TextView>(R.id.cancel)!!.visibility = View.GONE
        }

        findViewById<TextView>(R.id.cancel)!!.setOnClickListener {
            dismiss()
        }

        findViewById<RecyclerView>(R.id.item_list)!!.layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.item_list)!!.adapter = adapter
        // Rows keep the order of actions, so a reported position is the index into that array.
        adapter.addAll(actions.toList())

    }

    override fun dismiss() {
        super.dismiss()
        // Runs on every dismissal through this method, including after a pick, so callers receive
        // -1 as well as any chosen position.
        callback?.invoke(-1)
    }

    class ActionAdapter(val itemClick: ((position: Int) -> Unit)? = null) : BaseAdapter<String, ActionAdapter.ViewHolder>() {

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val action: TextView = itemView.findViewById(R.id.tv_action)

            init {
                itemView.setOnClickListener {
                    doWithPosition { position -> itemClick?.invoke(position) }
                }
            }

            fun bind(item: String) {
                action.text = item
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(parent.inflate(R.layout.item_picker_action))

        override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))
    }
}
