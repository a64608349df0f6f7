/*
 * Makes a WittyTextView act as a button: centred text unless the layout gives android:gravity,
 * clickable and focusable, and half alpha whenever disabled.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity

/**
 * Clickable text button with the tt* rounded background; a disabled button is drawn faded.
 */
class WittyButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : WittyTextView(context, attrs, defStyleAttr) {

    init {
        // Reads the raw attribute from the XML tag, so a gravity given only by a style does not
        // count.
        if (attrs?.getAttributeValue(ANDROID_NS, "gravity") == null) gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        // Applies the fade for the enabled state the view starts with; later changes go through
        // setEnabled.
        alpha = if (isEnabled) 1f else DISABLED_ALPHA
    }

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else DISABLED_ALPHA
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
        const val DISABLED_ALPHA = 0.5f
    }
}
