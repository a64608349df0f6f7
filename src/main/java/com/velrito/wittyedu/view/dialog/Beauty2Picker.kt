/*
 * Runs a bottom sheet with a horizontal row of four effect tabs sharing one 0..100 slider. Each
 * ItemModel stores its own progress. Selecting a tab calls showProgress, which loads that tab's
 * value into the slider. A user drag writes the value back into the selected item and passes it to
 * the listener set through setSeekPositionChangeListener.
 */
package com.velrito.wittyedu.view.dialog

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.wittyedu.R

/**
 * Beauty picker: one tab per effect (0 smoothing, 1 whitening, 2 face-lift, 3 eye-enlarge) and a
 * 0..100 slider. Each tab keeps its own slider value.
 */
class Beauty2Picker(context: Context) : BottomSheetDialog(context) {

    private var seekPositionChangeListener: ((position: Int) -> Unit)? = null
    private val seekBar: SeekBar
    private val tvProgress: TextView

    /**
     * Called with the tapped position. It is public, so callers can read the items and
     * selectedIndex.
     */
    val textAdapter: PickerTextAdapter = PickerTextAdapter { position -> showProgress(position) }

    init {
        setContentView(R.layout.dialog_beauty_picker)
        // The screen behind is not dimmed and the sheet's own background is transparent, so only
        // the dialog layout is drawn.
        window?.setDimAmount(0f)
        findViewById<View>(R.id.design_bottom_sheet)
            ?.background = ColorDrawable(Color.TRANSPARENT)
        seekBar = findViewById(R.id.seek_bar)!!
        tvProgress = findViewById(R.id.tv_progress)!!
        findViewById<RecyclerView>(R.id.rv_beauty)!!.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
            itemAnimator = null
            adapter = textAdapter
        }
        // All four effects start at 0.
        textAdapter.addAll(
            listOf(
                PickerTextAdapter.ItemModel("磨皮", R.drawable.views_ic_beauty, 0),
                PickerTextAdapter.ItemModel("美白", R.drawable.views_ic_beauty, 0),
                PickerTextAdapter.ItemModel("瘦脸", R.drawable.views_ic_beauty, 0),
                PickerTextAdapter.ItemModel("大眼", R.drawable.views_ic_beauty, 0)
            )
        )
        seekBar.max = 100
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The label always follows the slider, but only user drags are stored. When
            // showProgress sets the slider from code, the method returns here, so switching tabs
            // neither overwrites a value nor fires the listener.
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                tvProgress.text = progress.toString()
                if (!fromUser) return
                textAdapter.getItem(textAdapter.selectedIndex).progress = progress
                // The listener receives the new progress value, 0..100.
                seekPositionChangeListener?.invoke(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {}

            override fun onStopTrackingTouch(bar: SeekBar?) {}
        })
        // Loads the initially selected tab's value, which is 0 at this point.
        showProgress(textAdapter.selectedIndex)
    }

    fun setSeekPositionChangeListener(listener: (position: Int) -> Unit) {
        seekPositionChangeListener = listener
    }

    private fun showProgress(position: Int) {
        val progress = textAdapter.getItem(position).progress
        seekBar.progress = progress
        tvProgress.text = progress.toString()
    }
}
