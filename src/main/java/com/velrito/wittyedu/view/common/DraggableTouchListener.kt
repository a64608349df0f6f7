/*
 * Lets a view be dragged inside its parent and then slides it to the parent's right edge when the
 * touch ends. onTouch saves the raw screen point on down, moves the view by each step once total
 * travel passes the touch slop, and keeps the vertical position inside the parent. The dragging
 * flag is the return value, so until a drag starts the view's own touch handling still runs.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DraggableTouchListener(context: Context) : View.OnTouchListener {

    // 拖动触发的最小移动距离
    private val touchSlop: Int = ViewConfiguration.get(context).scaledTouchSlop

    // 记录拖动的状态
    private var dragging = false

    // 记录按下和上次触摸事件的坐标
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.rawX
                downY = event.rawY
                lastX = event.rawX
                lastY = event.rawY
                dragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                // Measured from the down point, not the last event, so the slop test uses total
                // travel since the finger went down.
                val dx = event.rawX - downX
                val dy = event.rawY - downY

                // 判断是否触发拖动模式
                if (abs(dx) > touchSlop || abs(dy) > touchSlop) {
                    dragging = true
                    val parent = v.parent as ViewGroup
                    // Uses the step since the previous event, so each move adds only its own
                    // delta; horizontal position is not clamped.
                    val newX = v.x + event.rawX - lastX
                    val newY = v.y + event.rawY - lastY

                    // 移动控件，纵向限制在父布局内
                    v.x = newX
                    // Example: with parent height 1000 and view height 200, y stays in 0..800, so
                    // a newY of -30 becomes 0.
                    v.y = min((parent.height - v.height).toFloat(), max(0f, newY))
                    // Keeps the parent from taking over the gesture once dragging has begun.
                    v.parent.requestDisallowInterceptTouchEvent(true)
                }

                // 记录当前触摸点坐标
                lastX = event.rawX
                lastY = event.rawY
            }

            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                // 触摸结束后吸附到父布局右侧
                val parent = v.parent as ViewGroup
                // Runs for taps and cancels too, so the view always ends at the right edge.
                val targetX = parent.width - v.width
                val animator = v.animate().x(targetX.toFloat())
                animator.duration = 200 // 设置动画持续时间
            }
        }

        return dragging
    }
}
