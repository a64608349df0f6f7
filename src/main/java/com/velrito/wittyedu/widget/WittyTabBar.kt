/*
 * A horizontally scrolling row of text tabs held in a LinearLayout. The selected tab's label is
 * bold and in the theme colour, and a short rounded bar is drawn under it. Every selection change
 * goes through select: taps, pager page changes, setTabs and both setup calls. select restyles
 * each tab, scrolls the chosen one toward the centre and redraws. Only taps and page changes pass
 * notify, and the callback fires only when the index really changed. So when a tap's pager reports
 * the new page at once, its listener notifies first and the tap's own select finds nothing
 * changed, giving one callback per tap.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.velrito.wittyedu.R

/**
 * Row of text tabs with an underline under the selected one. Labels come from setTabs or the
 * android:entries attribute. Linked to a pager, a tap turns the pager and a page change moves the
 * selection.
 */
class WittyTabBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    private val container = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val density = resources.displayMetrics.density
    private val selectedColor = ContextCompat.getColor(context, R.color.colorTheme)
    private val normalColor = Color.parseColor("#8A929A")
    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = selectedColor }
    private var selectedIndex = 0
    private var selectChangeCallBack: ((Int) -> Unit)? = null
    private var viewPager: ViewPager? = null
    private var viewPager2: ViewPager2? = null

    init {
        isHorizontalScrollBarEnabled = false
        // Fill-viewport stretches the container to the bar's width when the tabs are narrower than
        // the bar.
        isFillViewport = true
        addView(container, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // Labels can also come from android:entries in XML. Without that attribute, the bar stays
        // empty until setTabs.
        val t = context.obtainStyledAttributes(attrs, R.styleable.WittyTabBar, defStyleAttr, 0)
        val entries = t.getTextArray(R.styleable.WittyTabBar_android_entries)
        t.recycle()
        entries?.let { list -> setTabs(list.map { it.toString() }) }
    }

    fun setTabs(tabs: List<String>) {
        container.removeAllViews()
        tabs.forEachIndexed { i, label ->
            val tab = TextView(context).apply {
                text = label
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                val pad = (12 * density).toInt()
                setPadding(pad, 0, pad, 0)
                setOnClickListener { onTabClick(i) }
            }
            container.addView(tab, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Keeps the old selection while it still exists and otherwise clamps to the last tab. With
        // no tabs it becomes 0. For example, index 4 with three new tabs gives select(2). The
        // callback is not fired.
        select(selectedIndex.coerceAtMost((tabs.size - 1).coerceAtLeast(0)), false)
    }

    fun setSelectChangeCallBack(callBack: (Int) -> Unit) {
        selectChangeCallBack = callBack
    }

    fun setupWithViewPager(pager: ViewPager) {
        viewPager = pager
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                select(position, true)
            }
        })
        // Matches the selection to the pager's current page without notifying, because this is
        // setup, not a user change.
        select(pager.currentItem, false)
    }

    fun setupWithViewPager2(pager: ViewPager2) {
        viewPager2 = pager
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                select(position, true)
            }
        })
        select(pager.currentItem, false)
    }

    private fun onTabClick(index: Int) {
        // Both pagers are set if both were linked. An unlinked pager is null and is skipped.
        viewPager?.currentItem = index
        viewPager2?.currentItem = index
        select(index, true)
    }

    private fun select(index: Int, notify: Boolean) {
        // changed must be computed before selectedIndex is overwritten, or the callback would
        // never fire.
        val changed = index != selectedIndex
        selectedIndex = index
        for (i in 0 until container.childCount) {
            // The cast holds because setTabs adds only TextViews to the container.
            val tab = container.getChildAt(i) as TextView
            val selected = i == index
            tab.isSelected = selected
            tab.setTextColor(if (selected) selectedColor else normalColor)
            tab.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }
        // An index past the last tab finds no child and skips the scroll. The scroll is posted so
        // that left and width are read after layout. It centres the tab: with a 360 px bar and a
        // tab at left 500 that is 80 wide, it scrolls to 500 - (360 - 80) / 2 = 360.
        container.getChildAt(index)?.let { tab ->
            post { smoothScrollTo(tab.left - (width - tab.width) / 2, 0) }
        }
        // The indicator is drawn in dispatchDraw, so a selection change needs a redraw.
        invalidate()
        if (notify && changed) selectChangeCallBack?.invoke(index)
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        // No tab at the selected index means no indicator, for example when there are no tabs.
        val tab = container.getChildAt(selectedIndex) ?: return
        val lineWidth = 16 * density
        val lineHeight = 3 * density
        // tab.left is relative to the container, so the container's own left is added to place the
        // bar's centre in this view's content coordinates.
        val cx = container.left + tab.left + tab.width / 2f
        // At density 2, the bar is 32 by 6 px and its bottom sits 8 px above the bottom padding.
        val bottom = height - paddingBottom - 4 * density
        // A corner radius of half the height gives fully rounded ends.
        canvas.drawRoundRect(cx - lineWidth / 2, bottom - lineHeight, cx + lineWidth / 2, bottom, lineHeight / 2, lineHeight / 2, indicatorPaint)
    }
}
