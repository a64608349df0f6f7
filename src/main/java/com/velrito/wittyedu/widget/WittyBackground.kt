/*
 * Reads the WittyImageView attributes of a view and turns them into a rectangular GradientDrawable
 * whose fill and border colours switch to their selected variants in state_selected.
 * buildWittyBackground returns null when the view sets none of those attributes; selector builds
 * the two-state colour lists it uses.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet

import com.velrito.wittyedu.R

/**
 * Rounded background from the same tt* attributes as WittyImageView, for WittyTextView and
 * WittyButton. Null when the view sets none of them, so its own background stays.
 */
internal fun buildWittyBackground(context: Context, attrs: AttributeSet?, defStyleAttr: Int): Drawable? {
    val ta = context.obtainStyledAttributes(attrs, R.styleable.WittyImageView, defStyleAttr, 0)
    try {
        // indexCount counts only attributes actually given, so a view with no tt* attribute
        // returns null here; the finally block still recycles the array.
        if (ta.indexCount == 0) return null
        val color = ta.getColor(R.styleable.WittyImageView_ttBackgroundColor, 0)
        // Selected colours default to the normal ones, so without them selection makes no visible
        // difference.
        val selectedColor = ta.getColor(R.styleable.WittyImageView_ttBackgroundSelectedColor, color)
        val borderColor = ta.getColor(R.styleable.WittyImageView_ttBorderColor, 0)
        val borderSelectedColor = ta.getColor(R.styleable.WittyImageView_ttBorderSelectedColor, borderColor)
        val borderWidth = ta.getDimension(R.styleable.WittyImageView_ttBorderWidth, 0f)
        val radius = ta.getDimension(R.styleable.WittyImageView_ttCornerRadius, 0f)
        val tl = ta.getDimension(R.styleable.WittyImageView_ttTopLeftRadius, 0f)
        val tr = ta.getDimension(R.styleable.WittyImageView_ttTopRightRadius, 0f)
        val bl = ta.getDimension(R.styleable.WittyImageView_ttBottomLeftRadius, 0f)
        val br = ta.getDimension(R.styleable.WittyImageView_ttBottomRightRadius, 0f)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(selector(color, selectedColor))
            // No border is drawn unless ttBorderWidth is positive; the width is truncated to whole
            // pixels.
            if (borderWidth > 0) setStroke(borderWidth.toInt(), selector(borderColor, borderSelectedColor))
            // A positive uniform ttCornerRadius takes precedence over the per-corner radii.
            if (radius > 0) {
                cornerRadius = radius
            } else {
                // cornerRadii takes x,y pairs clockwise from top-left: top-left, top-right,
                // bottom-right, bottom-left.
                cornerRadii = floatArrayOf(tl, tl, tr, tr, br, br, bl, bl)
            }
        }
    } finally {
        ta.recycle()
    }
}

/**
 * A state list uses the first entry whose states match, so state_selected has to come before the
 * wild card fallback.
 */
private fun selector(normal: Int, selected: Int) = ColorStateList(
    arrayOf(intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD),
    intArrayOf(selected, normal)
)
