/*
 * Inflates widget_title_bar into itself, then reads the TitleBar attributes once to set the texts,
 * colours, icons and visibility of the left, title and right text views. Icons go at the start of
 * their text view. After construction the public setters change only the title text and the click
 * listeners of the side buttons.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.velrito.wittyedu.R

/**
 * Title bar: a left button (back arrow unless told otherwise), a centred title and an optional
 * right button. Texts and icons come from the TitleBar attributes.
 */
class TitleBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val tvLeft: TextView
    private val tvTitle: TextView
    private val tvRight: TextView

    init {
        inflate(context, R.layout.widget_title_bar, this)
        tvLeft = findViewById(R.id.tb_left)
        tvTitle = findViewById(R.id.tb_title)
        tvRight = findViewById(R.id.tb_right)

        // defStyleAttr is passed through so a theme style can supply defaults; the array is
        // recycled at the end of init.
        val t = context.obtainStyledAttributes(attrs, R.styleable.TitleBar, defStyleAttr, 0)
        tvTitle.text = t.getString(R.styleable.TitleBar_tbTitle) ?: ""
        // The hasValue check keeps the layout's own text colours when tbTitleColor is absent; when
        // present, one colour applies to all three views.
        if (t.hasValue(R.styleable.TitleBar_tbTitleColor)) {
            val color = t.getColor(R.styleable.TitleBar_tbTitleColor, 0)
            tvTitle.setTextColor(color)
            tvLeft.setTextColor(color)
            tvRight.setTextColor(color)
        }
        tvLeft.text = t.getString(R.styleable.TitleBar_tbLeftText) ?: ""
        // When tbLeftIcon is absent the left button gets the back arrow.
        val leftIcon = if (t.hasValue(R.styleable.TitleBar_tbLeftIcon)) {
            t.getResourceId(R.styleable.TitleBar_tbLeftIcon, 0)
        } else {
            R.drawable.abc_ic_ab_back_material
        }
        setIcon(tvLeft, leftIcon)
        // tbShowLeft defaults to true, so the left button shows unless hidden explicitly.
        tvLeft.visibility = if (t.getBoolean(R.styleable.TitleBar_tbShowLeft, true)) View.VISIBLE else View.GONE

        tvRight.text = t.getString(R.styleable.TitleBar_tbRightText) ?: ""
        // A missing tbRightIcon gives 0, which setIcon turns into no drawable.
        setIcon(tvRight, t.getResourceId(R.styleable.TitleBar_tbRightIcon, 0))
        // The right button shows only when it has text or an icon; index 0 of
        // compoundDrawablesRelative is the start drawable set just above.
        tvRight.visibility = if (tvRight.text.isNotEmpty() || tvRight.compoundDrawablesRelative[0] != null) View.VISIBLE else View.GONE
        t.recycle()
    }

    private fun setIcon(view: TextView, resId: Int) {
        val drawable = if (resId != 0) ContextCompat.getDrawable(context, resId) else null
        // Intrinsic bounds spare callers from sizing the drawable; a null drawable clears the
        // start slot.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
    }

    fun setLeftClickListener(listener: View.OnClickListener) {
        tvLeft.setOnClickListener(listener)
    }

    fun setRightClickListener(listener: View.OnClickListener) {
        tvRight.setOnClickListener(listener)
    }

    fun setTitleText(title: String) {
        tvTitle.text = title
    }
}
