/*
 * Lays out four equal-width text tabs in a row and tracks the selected one through index. A tap
 * first asks the optional interceptor; unless it returns true, index is set, which restyles the
 * tabs and then tells the listener. Setting index from code takes the same setter without the
 * interceptor, so it also notifies the listener whenever the value differs.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

/**
 * Bottom bar of the four main tabs: 0 course table, 1 messages, 2 courses, 3 me.
 */
class NavigationBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    interface OnNavIndexChangedListener {
        fun onNavIndexChanged(index: Int)
    }

    interface OnClickNavBarInterceptor {
        fun onClickNavBarIntercept(index: Int): Boolean
    }

    private var indexChangedListener: OnNavIndexChangedListener? = null
    private var interceptor: OnClickNavBarInterceptor? = null
    private val tabs = ArrayList<TextView>()

    /**
     * The listener hears only real changes, so setting the current index again does nothing.
     */
    var index: Int = 0
        set(value) {
            if (field == value) return
            field = value
            // Tabs are restyled before the listener runs, so the listener sees the new selection
            // already applied.
            refreshTabs()
            indexChangedListener?.onNavIndexChanged(value)
        }

    init {
        orientation = HORIZONTAL
        // A background from XML or a style is kept; white is only a fallback.
        if (background == null) setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        // The label order fixes the index each tab reports, 0 to 3.
        listOf("课表", "消息", "课程", "我的").forEachIndexed { i, label ->
            val tab = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                val pad = (10 * resources.displayMetrics.density).toInt()
                setPadding(0, pad, 0, pad)
                setOnClickListener { onTabClick(i) }
            }
            tabs.add(tab)
            // Zero width with weight 1 gives each tab a quarter of the bar.
            addView(tab, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        refreshTabs()
    }

    private fun onTabClick(i: Int) {
        // A true result swallows the tap, leaving index and listener untouched; a null interceptor
        // lets it through. Tapping the tab already selected reaches the setter but changes
        // nothing, so only the interceptor sees a re-tap.
        if (interceptor?.onClickNavBarIntercept(i) == true) return
        index = i
    }

    private fun refreshTabs() {
        val selected = ContextCompat.getColor(context, R.color.colorTheme)
        val normal = 0xFF8A929A.toInt()
        tabs.forEachIndexed { i, tab ->
            tab.isSelected = i == index
            tab.setTextColor(if (i == index) selected else normal)
            tab.typeface = if (i == index) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
    }

    fun setOnNavIndexChangedListener(listener: OnNavIndexChangedListener) {
        indexChangedListener = listener
    }

    fun setOnClickNavBarInterceptor(interceptor: OnClickNavBarInterceptor) {
        this.interceptor = interceptor
    }
}
