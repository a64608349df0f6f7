package com.velrito.wittyedu.common.util

import android.app.Activity
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * In a fullscreen or translucent-status activity adjustResize does not shrink the content when the
 * soft keyboard opens. This sets the content's height to the visible part of the window while the
 * keyboard covers more than a quarter of it, and back to match_parent afterwards.
 */
class AndroidBug5497Workaround private constructor(activity: Activity) {

    private val child: View = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0)
    private var usableHeightPrevious = 0

    init {
        child.viewTreeObserver.addOnGlobalLayoutListener { resizeChildOfContent() }
    }

    private fun resizeChildOfContent() {
        val visible = Rect()
        child.getWindowVisibleDisplayFrame(visible)
        val usableHeightNow = visible.bottom
        if (usableHeightNow == usableHeightPrevious) return
        usableHeightPrevious = usableHeightNow
        val fullHeight = child.rootView.height
        val params = child.layoutParams
        params.height = if (fullHeight - usableHeightNow > fullHeight / 4) usableHeightNow else ViewGroup.LayoutParams.MATCH_PARENT
        child.requestLayout()
    }

    companion object {
        fun assistActivity(activity: Activity) {
            AndroidBug5497Workaround(activity)
        }
    }
}
