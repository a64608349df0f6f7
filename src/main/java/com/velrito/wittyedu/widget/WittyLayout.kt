/*
 * A ConstraintLayout whose background is a rounded, optionally stroked rectangle built once from
 * XML attributes. Its children are clipped to that shape. The setters change the existing drawable
 * in place, so corners and stroke survive later color or border changes.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

class WittyLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private val colorTheme: Int = ContextCompat.getColor(context, R.color.colorTheme)
    init {
        val t = context.obtainStyledAttributes(attrs, R.styleable.WittyLayout, defStyleAttr, 0)

        // Both colors default to the theme color when the attribute is absent.
        val backgroundColor = t.getColor(R.styleable.WittyLayout_backgroundColor, colorTheme)
        val radius = t.getDimension(R.styleable.WittyLayout_ttRadius, 0f)
        val radiusTL = t.getDimension(R.styleable.WittyLayout_ttTLRadius, 0f)
        val radiusTR = t.getDimension(R.styleable.WittyLayout_ttTRRadius, 0f)
        val radiusBL = t.getDimension(R.styleable.WittyLayout_ttBLRadius, 0f)
        val radiusBR = t.getDimension(R.styleable.WittyLayout_ttBRRadius, 0f)
        val strokeSize = t.getDimension(R.styleable.WittyLayout_strokeSize, 0f)
        val strokeColor = t.getColor(R.styleable.WittyLayout_strokeColor, colorTheme)

        t.recycle()

        val drawable = GradientDrawable().apply {
            setGradientType(GradientDrawable.RECTANGLE)
            color = ColorStateList.valueOf(backgroundColor)

            // A uniform radius above zero wins; otherwise the per-corner array is set even when
            // all four are zero, giving square corners.
            if (radius > 0) {
                cornerRadius = radius

            } else {
                cornerRadii = floatArrayOf(
                    radiusTL,radiusTL,
                    radiusTR,radiusTR,
                    radiusBR,radiusBR,
                    radiusBL,radiusBL
                )
            }
            // The stroke width is truncated to whole pixels and is skipped entirely when zero or
            // below.
            if (strokeSize > 0) {
                setStroke(strokeSize.toInt(), strokeColor)
            }
        }
        background = drawable

        // Clips children to the background's outline, so content inside does not spill past
        // rounded corners.
        clipToOutline = true
    }

    /**
     * Requires the background to still be the GradientDrawable set in init; any other background
     * makes the cast throw.
     */
    fun setStroke(width: Int, color: Int){
        val drawable = background as GradientDrawable
        drawable.setStroke(width, color)
    }

    /**
     * Recolors the existing drawable instead of replacing the background, so radius and stroke are
     * kept.
     */
    override fun setBackgroundColor(color: Int) {
        val drawable = background as GradientDrawable
        drawable.color = ColorStateList.valueOf(color)
    }

}
