package com.velrito.wittyedu.widget

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that can draw a rounded, selectable background from the tt* attributes.
 */
open class WittyTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        buildWittyBackground(context, attrs, 0)?.let { background = it }
    }
}
