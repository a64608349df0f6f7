package com.velrito.wittyedu.common.ext

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.InputFilter
import android.text.Spannable
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

/**
 * Sets the padding; sides not given keep their current value.
 */
fun View.padding(left: Int = paddingLeft, top: Int = paddingTop, right: Int = paddingRight, bottom: Int = paddingBottom) {
    setPadding(left, top, right, bottom)
}

/**
 * Sets the margins given; the others stay. Does nothing without margin layout params.
 */
fun View.margin(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    left?.let { params.leftMargin = it }
    top?.let { params.topMargin = it }
    right?.let { params.rightMargin = it }
    bottom?.let { params.bottomMargin = it }
    layoutParams = params
}

fun View.width(px: Int) {
    val params = layoutParams ?: ViewGroup.LayoutParams(px, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.width = px
    layoutParams = params
}

/**
 * Inflates an item layout with this parent's layout params, not attached.
 */
fun ViewGroup.inflate(@LayoutRes id: Int): View = LayoutInflater.from(context).inflate(id, this, false)

/**
 * Makes the view unclickable for [duration] ms against double taps.
 */
fun View.repeatClickLock(duration: Long = 1000L) {
    isClickable = false
    postDelayed({ isClickable = true }, duration)
}

fun View.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Hides the soft keyboard; true when it was showing.
 */
fun View.hideKeyboard(): Boolean {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    return imm.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * The limit of the view's length filter, 0 when it has none.
 */
fun TextView.maxLength(): Int = filters.filterIsInstance<InputFilter.LengthFilter>().firstOrNull()?.max ?: 0

/**
 * Tints the drawable; it is mutated first so drawables sharing its state keep their colour.
 */
fun tint(drawable: Drawable?, @ColorInt color: Int) {
    drawable?.mutate()?.setTint(color)
}

/**
 * Makes the whole text a link in [color], without underline.
 */
fun Spannable.setClickSpan(@ColorInt color: Int, onClick: () -> Unit) {
    setSpan(object : ClickableSpan() {
        override fun onClick(widget: View) {
            onClick()
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.color = color
            ds.isUnderlineText = false
        }
    }, 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun Spannable.setColorSpan(@ColorInt color: Int) {
    setSpan(ForegroundColorSpan(color), 0, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

/**
 * Runs [block] with the holder's adapter position, unless it has none.
 */
fun RecyclerView.ViewHolder.doWithPosition(block: (Int) -> Unit) {
    val position = bindingAdapterPosition
    if (position != RecyclerView.NO_POSITION) block(position)
}
