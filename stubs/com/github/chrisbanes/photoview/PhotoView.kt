// Stands in for com.github.chrisbanes:PhotoView (the library is not served): an ImageView that
// can be zoomed with two fingers or a double tap and panned while zoomed.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector

import androidx.appcompat.widget.AppCompatImageView

/**
 * Image fitted to the view at first; zoom stays between 1x and 3x of the fitted size and the
 * image cannot be dragged past its edges. A single tap goes to the click listener.
 */
class PhotoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private val drawMatrix = Matrix()
    private val rect = RectF()

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            zoomBy(detector.scaleFactor, detector.focusX, detector.focusY)
            return true
        }
    })

    /**
     * This stub has no fling, so panning stops when the finger lifts, whereas PhotoView keeps the
     * image moving.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            zoomMatrix.postTranslate(-dx, -dy)
            apply()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // A double tap here only toggles between the fitted size and 2x, whereas PhotoView
            // steps through its medium (1.75x) and maximum scales before returning to the minimum.
            if (currentScale() > 1.01f) zoomMatrix.reset() else zoomBy(2f, e.x, e.y)
            apply()
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean = performClick()
    })

    /** False while the ImageView constructor runs, before the fields above exist. */
    private var ready = false

    init {
        super.setScaleType(ScaleType.MATRIX)
        ready = true
        fit()
    }

    override fun setFrame(l: Int, t: Int, r: Int, b: Int): Boolean {
        val changed = super.setFrame(l, t, r, b)
        if (changed && ready) fit()
        return changed
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        if (!ready) return
        zoomMatrix.reset()
        fit()
    }

    private fun fit() {
        val d = drawable ?: return
        val vw = width - paddingLeft - paddingRight
        val vh = height - paddingTop - paddingBottom
        if (vw <= 0 || vh <= 0 || d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return
        baseMatrix.setRectToRect(
            RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
            RectF(0f, 0f, vw.toFloat(), vh.toFloat()),
            Matrix.ScaleToFit.CENTER
        )
        apply()
    }

    private fun currentScale(): Float {
        val values = FloatArray(9)
        zoomMatrix.getValues(values)
        return values[Matrix.MSCALE_X]
    }

    private fun zoomBy(factor: Float, fx: Float, fy: Float) {
        val target = (currentScale() * factor).coerceIn(MIN_SCALE, MAX_SCALE)
        val f = target / currentScale()
        zoomMatrix.postScale(f, f, fx, fy)
        apply()
    }

    /** Keeps the image over the view: centred when smaller, edge to edge when larger. */
    private fun apply() {
        val d = drawable ?: return
        drawMatrix.set(baseMatrix)
        drawMatrix.postConcat(zoomMatrix)
        rect.set(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        drawMatrix.mapRect(rect)
        val vw = (width - paddingLeft - paddingRight).toFloat()
        val vh = (height - paddingTop - paddingBottom).toFloat()
        val dx = when {
            rect.width() <= vw -> (vw - rect.width()) / 2 - rect.left
            rect.left > 0 -> -rect.left
            rect.right < vw -> vw - rect.right
            else -> 0f
        }
        val dy = when {
            rect.height() <= vh -> (vh - rect.height()) / 2 - rect.top
            rect.top > 0 -> -rect.top
            rect.bottom < vh -> vh - rect.bottom
            else -> 0f
        }
        zoomMatrix.postTranslate(dx, dy)
        drawMatrix.postTranslate(dx, dy)
        imageMatrix = drawMatrix
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        if (currentScale() > 1.01f) parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 3f
    }
}
