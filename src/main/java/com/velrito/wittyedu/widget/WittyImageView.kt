/*
 * A themed image view that paints its own rounded, optionally bordered background from XML
 * attributes. The constructor reads all colors and radii once, and each layout pass then rebuilds
 * a GradientDrawable from them. Background and border colors each come from a two-entry
 * ColorStateList, so they switch when the view is selected. Subclasses can override the two
 * selector factories to supply other color lists, and setTTBackgroundColor repaints immediately.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.StateSet

import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

open class WittyImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Protected so subclasses can read it in their selector overrides; setTTBackgroundColor
     * replaces it at runtime.
     */
    protected var ttBackgroundColor: Int = 0
    private var backgroundSelectedColor: Int = 0
    /**
     * Assigned exactly once, in init; every other style field stays mutable.
     */
    protected val borderColor: Int
    private var borderSelectedColor: Int = 0
    private var borderWidth: Float = 0f
    private var cornerRadius: Float = 0f
    private var topLeftRadius: Float = 0f
    private var topRightRadius: Float = 0f
    private var bottomLeftRadius: Float = 0f
    private var bottomRightRadius: Float = 0f

    init {
        // Every color attribute falls back to this theme color, so unset background and border
        // come out identical.
        val defaultColor = ContextCompat.getColor(context, R.color.colorTheme)
        val ta = context.obtainStyledAttributes(attrs, R.styleable.WittyImageView, defStyleAttr, 0)
        ttBackgroundColor = ta.getColor(R.styleable.WittyImageView_ttBackgroundColor, defaultColor)
        backgroundSelectedColor = ta.getColor(R.styleable.WittyImageView_ttBackgroundSelectedColor, defaultColor)
        borderColor = ta.getColor(R.styleable.WittyImageView_ttBorderColor, defaultColor)
        borderSelectedColor = ta.getColor(R.styleable.WittyImageView_ttBorderSelectedColor, defaultColor)
        borderWidth = ta.getDimension(R.styleable.WittyImageView_ttBorderWidth, 0f)
        cornerRadius = ta.getDimension(R.styleable.WittyImageView_ttCornerRadius, 0f)
        topLeftRadius = ta.getDimension(R.styleable.WittyImageView_ttTopLeftRadius, 0f)
        topRightRadius = ta.getDimension(R.styleable.WittyImageView_ttTopRightRadius, 0f)
        bottomLeftRadius = ta.getDimension(R.styleable.WittyImageView_ttBottomLeftRadius, 0f)
        bottomRightRadius = ta.getDimension(R.styleable.WittyImageView_ttBottomRightRadius, 0f)
        // The TypedArray must be recycled after its last read; all values are already copied into
        // fields.
        ta.recycle()
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // Rebuilds the background on every layout pass, so field changes show up after the next
        // layout.
        setupStyle()
    }

    private fun setupStyle() {
        background = buildBackground()
    }

    /**
     * Builds a fresh drawable each time from the current fields; nothing is cached between calls.
     */
    private fun buildBackground(): Drawable {
        val drawable = GradientDrawable()
        drawable.gradientType = GradientDrawable.RECTANGLE

        drawable.setColor(createBackgroundSelector())
        // No stroke is set at zero or negative width. The width is truncated to whole pixels, so
        // 2.7f becomes 2.
        if (borderWidth > 0) {
            drawable.setStroke(borderWidth.toInt(), createStrokeSelector())
        }

        // A uniform cornerRadius takes priority; the per-corner values are used only when it is
        // zero or less, and all-zero corners leave square edges.
        if (cornerRadius > 0) {
            drawable.cornerRadius = cornerRadius

        } else if (topLeftRadius > 0 || topRightRadius > 0 || bottomLeftRadius > 0 || bottomRightRadius > 0) {
            // GradientDrawable wants x/y pairs in the order top-left, top-right, bottom-right,
            // bottom-left, so each radius appears twice.
            drawable.cornerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            )
        }
        return drawable
    }

    open fun createBackgroundSelector(): ColorStateList {
        return createSelector(ttBackgroundColor, backgroundSelectedColor)
    }

    open fun createStrokeSelector(): ColorStateList {
        return createSelector(borderColor, borderSelectedColor)
    }

    // Selected state uses the selected color, every other state the normal one
    private fun createSelector(normal: Int, selected: Int): ColorStateList {
        // ColorStateList uses the first spec that matches, and WILD_CARD matches every state, so
        // the selected entry must come before it.
        val colors = intArrayOf(selected, normal)
        val states = arrayOf(
            intArrayOf(android.R.attr.state_selected), StateSet.WILD_CARD
        )
        return ColorStateList(states, colors)
    }



    fun setTTBackgroundColor(@ColorInt color: Int) {
        ttBackgroundColor = color
        // Assigns the background directly instead of waiting for onLayout, so the new color shows
        // without a relayout.
        background = buildBackground()
    }

}
