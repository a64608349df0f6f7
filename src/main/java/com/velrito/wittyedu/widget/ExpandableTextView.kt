package com.velrito.wittyedu.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatTextView

/**
 * TextView that shows long text folded to a few lines with an ellipsis; a tap unfolds or folds
 * it. Short text is not clickable, so taps on it reach the parent.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var expanded = false
    private var collapsible = false

    init {
        setOnClickListener {
            if (collapsible) {
                expanded = !expanded
                maxLines = if (expanded) Int.MAX_VALUE else COLLAPSED_LINES
            }
        }
        isClickable = false
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // A new text starts folded and is measured again.
        expanded = false
        collapsible = false
        if (maxLines != Int.MAX_VALUE) maxLines = Int.MAX_VALUE
        super.setText(text, type)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!expanded && !collapsible && lineCount > COLLAPSED_LINES) {
            collapsible = true
            isClickable = true
            ellipsize = TextUtils.TruncateAt.END
            maxLines = COLLAPSED_LINES
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        } else if (!collapsible && isClickable) {
            isClickable = false
        }
    }

    private companion object {
        const val COLLAPSED_LINES = 4
    }
}
