/*
 * Builds a horizontal row in code: a 3x14 dp bar in the theme colour, a bold title that takes the
 * remaining width, and a "更多 >" hint. The dtTitle and dtShowMore attributes are read after the
 * three children exist. showMore and setTitleText later change the same two text views.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

/**
 * Section heading: a short accent bar, the title, and a "更多" hint at the end. The title and the
 * hint come from the dtTitle and dtShowMore attributes or from the setters.
 */
class WittyDividerTitle @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvTitle: TextView
    private val tvMore: TextView

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val density = resources.displayMetrics.density
        val pad = (12 * density).toInt()
        // The 12 dp default applies only when the layout gives neither left nor top padding; any
        // other padding is kept as given.
        if (paddingLeft == 0 && paddingTop == 0) setPadding(pad, pad, pad, pad)

        val bar = View(context).apply {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorTheme))
        }
        // The bar is 3 dp wide and 14 dp tall, with 8 dp between it and the title.
        addView(bar, LayoutParams((3 * density).toInt(), (14 * density).toInt()).apply {
            marginEnd = (8 * density).toInt()
        })
        tvTitle = TextView(context).apply {
            setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            typeface = Typeface.DEFAULT_BOLD
        }
        // Zero width with weight 1 lets the title fill the free space and pushes the hint to the
        // end.
        addView(tvTitle, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        tvMore = TextView(context).apply {
            text = "更多 >"
            setTextColor(Color.parseColor("#8A929A"))
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        addView(tvMore, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        // Read after the children are added, since showMore needs tvMore to exist.
        val t = context.obtainStyledAttributes(attrs, R.styleable.WittyDividerTitle, defStyleAttr, 0)
        tvTitle.text = t.getString(R.styleable.WittyDividerTitle_dtTitle) ?: ""
        // The hint shows by default; dtShowMore false hides it with GONE, so it takes no space.
        showMore(t.getBoolean(R.styleable.WittyDividerTitle_dtShowMore, true))
        t.recycle()
    }

    fun showMore(show: Boolean) {
        tvMore.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTitleText(title: String) {
        tvTitle.text = title
    }
}
