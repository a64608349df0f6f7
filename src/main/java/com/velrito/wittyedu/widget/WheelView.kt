/*
 * Draws a list of strings as a vertical wheel five rows tall, with the row nearest offset
 * highlighted between two lines. Touch moves offset, and each move that centres a new row updates
 * selectedIndex and reports it through selecting. On release a fling may push the target further;
 * settle then animates offset to that row and at once reports it through endSelect. setData,
 * refreshData and setDefault all go through moveTo, which cancels any running animation and jumps
 * without callbacks.
 */
package com.velrito.wittyedu.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator

import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Vertical picker wheel of strings. Dragging or flinging moves it; it settles on one entry and then
 * reports it through endSelect. Entries passing the middle while moving are reported through
 * selecting. Setting data or the default entry reports nothing.
 */
class WheelView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    interface OnSelectListener {
        fun endSelect(id: Int, text: String?)
        fun selecting(id: Int, text: String?)
    }

    /**
     * Entries are copied in, so a later change to the list passed in does not reach the wheel.
     */
    private val data = ArrayList<String>()
    private var listener: OnSelectListener? = null
    private val density = resources.displayMetrics.density
    /**
     * Row height is 40 dp in pixels; every conversion between offset and index multiplies or
     * divides by it.
     */
    private val itemHeight = 40 * density
    private val visibleCount = 5

    /** Scroll offset in pixels; entry i sits in the middle when offset == i * itemHeight. */
    private var offset = 0f
    /**
     * Index of the row nearest the middle; with empty data it stays 0, which selectedText turns
     * into null.
     */
    private var selectedIndex = 0
    private var lastY = 0f
    private var velocityTracker: VelocityTracker? = null
    private var animator: ValueAnimator? = null

    private val selectedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 18 * density
        color = ContextCompat.getColor(context, R.color.colorTheme)
    }
    private val normalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 15 * density
        color = Color.parseColor("#8A929A")
    }
    private val linePaint = Paint().apply {
        color = Color.parseColor("#E5E5E5")
        strokeWidth = density
    }

    /**
     * Null when data is empty.
     */
    val selectedText: String?
        get() = data.getOrNull(selectedIndex)

    fun setData(list: List<String>) {
        data.clear()
        data.addAll(list)
        // A new list always starts at its first entry.
        moveTo(0)
    }

    /**
     * Replaces the entries but keeps the current position, clamped to the new size.
     */
    fun refreshData(list: List<String>) {
        data.clear()
        data.addAll(list)
        moveTo(selectedIndex)
    }

    fun setDefault(index: Int) {
        moveTo(index)
    }

    fun setOnSelectListener(listener: OnSelectListener) {
        this.listener = listener
    }

    private fun moveTo(index: Int) {
        animator?.cancel()
        // Clamps to the last entry; with no data the upper bound is raised to 0, so coerceIn does
        // not throw on an empty range and the index becomes 0.
        selectedIndex = index.coerceIn(0, (data.size - 1).coerceAtLeast(0))
        offset = selectedIndex * itemHeight
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Five rows of 40 dp give 200 dp of content before padding.
        val height = (itemHeight * visibleCount).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val centerY = height / 2f
        val cx = width / 2f
        canvas.drawLine(0f, centerY - itemHeight / 2, width.toFloat(), centerY - itemHeight / 2, linePaint)
        canvas.drawLine(0f, centerY + itemHeight / 2, width.toFloat(), centerY + itemHeight / 2, linePaint)
        // Fractional row at the centre: at density 1, offset 100 gives 2.5, which roundToInt makes
        // 3, so row 3 is drawn highlighted.
        val middle = offset / itemHeight
        for (i in data.indices) {
            // Row i is drawn i rows below the first and shifted up by offset, so the row at offset
            // lands on centerY.
            val y = centerY + (i * itemHeight - offset)
            // Rows more than one row beyond either edge of the view are skipped.
            if (y < -itemHeight || y > height + itemHeight) continue
            val paint = if (i == middle.roundToInt()) selectedPaint else normalPaint
            // Centres the text on y: ascent is negative, so subtracting half of descent plus
            // ascent moves the baseline down.
            val baseline = y - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(data[i], cx, baseline, paint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // With no entries the wheel takes no touches, leaving them to the parent.
        if (data.isEmpty()) return false
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain()
        velocityTracker?.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                animator?.cancel()
                lastY = event.y
                // Keeps parents such as scroll views from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dy = event.y - lastY
                lastY = event.y
                // A finger moving down gives positive dy, which lowers offset and brings earlier
                // entries to the middle.
                scrollBy(-dy)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                val tracker = velocityTracker
                // Velocity in pixels per second.
                tracker?.computeCurrentVelocity(1000)
                val velocity = tracker?.yVelocity ?: 0f
                tracker?.recycle()
                velocityTracker = null
                // A fling carries on for about a third of a second before settling.
                val target = if (abs(velocity) > 300 * density) offset - velocity * 0.3f else offset
                // At density 1, offset 120 with velocity -1000 passes the 300 threshold; target is
                // 120 + 300 = 420, i.e. row 10.5, which rounds to 11 and is then clamped to the
                // last index.
                settle(((target / itemHeight).roundToInt()).coerceIn(0, data.size - 1))
                // Only a real lift counts as a click; a cancelled gesture still settles but does
                // not click.
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
            }
        }
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private fun scrollBy(dy: Float) {
        val max = (data.size - 1) * itemHeight
        // Clamped so a drag past either end stops at the first or last entry.
        offset = (offset + dy).coerceIn(0f, max)
        // selecting fires only when the rounded index changes, i.e. once each time a row crosses
        // the halfway point.
        val index = (offset / itemHeight).roundToInt()
        if (index != selectedIndex) {
            selectedIndex = index
            listener?.selecting(index, data.getOrNull(index))
        }
        invalidate()
    }

    private fun settle(index: Int) {
        animator?.cancel()
        animator = ValueAnimator.ofFloat(offset, index * itemHeight).apply {
            duration = 200
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                offset = it.animatedValue as Float
                invalidate()
            }
            start()
        }
        // selectedIndex and endSelect change at once, before the 200 ms animation ends; offset
        // catches up through the update listener.
        selectedIndex = index
        listener?.endSelect(index, data.getOrNull(index))
    }
}
