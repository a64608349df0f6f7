/*
 * Draws a microphone-shaped level meter: a stroked capsule, a fill rising from its bottom in
 * proportion to the last level given to setMicHeight, and a stand and base below it. setMicHeight
 * clamps the level to 0..MAX_DB and redraws only when the clamped value changes. onDraw derives
 * every shape from the current width and height on each pass.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

/**
 * Microphone level meter: a capsule that fills from the bottom with the input level in dB
 * (0..90).
 */
class MicrophoneView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val density = resources.displayMetrics.density
    private val outlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        color = Color.parseColor("#C0C4CC")
    }
    private val levelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = ContextCompat.getColor(context, R.color.colorTheme)
    }
    private val rect = RectF()
    private var level = 0

    fun setMicHeight(db: Int) {
        // Out-of-range input is clamped, so -5 draws an empty capsule and 120 draws a full one.
        val value = db.coerceIn(0, MAX_DB)
        // Skips invalidate when the clamped level is unchanged, e.g. repeated readings above 90.
        if (value == level) return
        level = value
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Default size is 60x100 dp, used when the parent leaves the size open; resolveSize
        // honours exact or at-most limits.
        setMeasuredDimension(
            resolveSize((60 * density).toInt(), widthMeasureSpec),
            resolveSize((100 * density).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = outlinePaint.strokeWidth
        // Capsule width is the smaller of half the width and 60% of the height; at 60x100 dp that
        // is 30 dp.
        val capsuleWidth = minOf(width * 0.5f, height * 0.6f)
        val left = (width - capsuleWidth) / 2
        // Insets by half the stroke so the outline stays inside the capsule's bounds; the capsule
        // ends at 75% of the height, leaving room for the stand.
        rect.set(left + stroke / 2, paddingTop + stroke / 2, left + capsuleWidth - stroke / 2, height * 0.75f)
        val radius = rect.width() / 2
        canvas.save()
        // At level 45 of 90, fillTop lies halfway between the capsule's top and bottom; at 0 it
        // equals the bottom and the clip is empty.
        val fillTop = rect.bottom - rect.height() * level / MAX_DB
        // Clipping a full round rect, rather than drawing a shorter one, keeps the bottom corners
        // round and the fill's top edge flat.
        canvas.clipRect(rect.left, fillTop, rect.right, rect.bottom)
        canvas.drawRoundRect(rect, radius, radius, levelPaint)
        canvas.restore()
        canvas.drawRoundRect(rect, radius, radius, outlinePaint)
        // Stand and base under the capsule.
        val cx = width / 2f
        canvas.drawLine(cx, height * 0.8f, cx, height * 0.95f, outlinePaint)
        canvas.drawLine(cx - capsuleWidth / 2, height * 0.95f, cx + capsuleWidth / 2, height * 0.95f, outlinePaint)
    }

    private companion object {
        const val MAX_DB = 90
    }
}
