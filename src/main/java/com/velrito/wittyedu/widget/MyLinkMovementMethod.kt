package com.velrito.wittyedu.widget

import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.widget.TextView

/**
 * LinkMovementMethod where a tap on a link runs only the link: the TextView's own click listener is
 * not fired. A tap anywhere else still reaches that listener.
 */
class MyLinkMovementMethod : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
            val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
            val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
            val layout = widget.layout ?: return false
            val line = layout.getLineForVertical(y)
            val offset = layout.getOffsetForHorizontal(line, x.toFloat())
            val inLine = x >= layout.getLineLeft(line) && x <= layout.getLineRight(line)
            val links = if (inLine) buffer.getSpans(offset, offset, ClickableSpan::class.java) else emptyArray()
            if (links.isNotEmpty()) {
                if (action == MotionEvent.ACTION_UP) {
                    links[0].onClick(widget)
                    // The view's own click was posted by View.onTouchEvent just before; drop it.
                    widget.cancelPendingInputEvents()
                } else {
                    Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]))
                }
                return true
            }
            Selection.removeSelection(buffer)
        }
        return false
    }

    companion object {
        val INSTANCE: MyLinkMovementMethod by lazy { MyLinkMovementMethod() }
    }
}
