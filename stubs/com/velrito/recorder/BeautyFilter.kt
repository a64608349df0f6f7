// Stands in for the maker's beauty filters (com.velrito.recorder), which run on the GPU over camera frames: here
// a filter keeps the four beauty levels and draws the stand-in's plain frame, lightened by the whitening level.
package com.velrito.recorder

import android.graphics.Canvas
import android.graphics.Color

/** Makes the filter a recorder draws its frames through. */
fun interface FilterFactory {
    fun create(): BeautyFilter
}

/** Levels 0..1. */
class BeautyFilter {
    var bufferingLevel = 0f
    var whiteningLevel = 0f
    var faceLiftLevel = 0f
    var eyeEnlargeLevel = 0f

    fun draw(canvas: Canvas) {
        canvas.drawColor(FRAME_COLOR)
        canvas.drawColor(Color.argb((whiteningLevel.coerceIn(0f, 1f) * 128).toInt(), 255, 255, 255))
    }

    private companion object {
        val FRAME_COLOR = Color.rgb(96, 96, 96)
    }
}

val defaultFilterFactory: FilterFactory = FilterFactory { BeautyFilter() }
