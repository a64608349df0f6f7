/*
 * A search input widget inflated from a layout, with an optional filter icon and a colored rounded
 * container. It passes text edits and search-key presses to optional lambdas, which do nothing
 * while null. It also hides the keyboard after any editor action. Callers assign the callbacks and
 * the filter click listener after construction.
 */
package com.velrito.wittyedu.widget

import android.content.Context
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import androidx.constraintlayout.widget.ConstraintLayout

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.hideKeyboard

class WittySearchBar@JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {
    var onClickSearchCallback : ((text : String) -> Unit)? = null
    var onTextChangeCallback : ((text : String) -> Unit)? = null
    init {
        inflate(context, R.layout.widget_search_bar,this)

        val t = context.obtainStyledAttributes(attrs, R.styleable.WittySearchBar, defStyleAttr, 0)

        val hint = t.getString(R.styleable.WittySearchBar_searchHint)
        // The filter icon is shown unless the attribute sets it to false.
        val hasFilter = t.getBoolean(R.styleable.WittySearchBar_showFilter,true)
        val backgroundColor = t.getColor(R.styleable.WittySearchBar_bgColor, Color.parseColor("#33AEAEBC"))
        t.recycle()
        // A missing hint attribute gives null, which leaves the field without a hint.
        findViewById<EditText>(R.id.edit).hint = hint
        if(!hasFilter) findViewById<ImageView>(R.id.iv_filter).gone()

        findViewById<EditText>(R.id.edit).addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // Fires after every edit with the whole current text, not just the changed part.
                onTextChangeCallback?.invoke(s.toString())
            }

        })

        // The search callback runs only for IME_ACTION_SEARCH, while the keyboard is hidden for
        // every editor action. Returning false leaves the action unconsumed.
        findViewById<EditText>(R.id.edit).setOnEditorActionListener { v, actionId, event ->
            if(actionId == EditorInfo.IME_ACTION_SEARCH){
                onClickSearchCallback?.invoke(findViewById<EditText>(R.id.edit).text.toString())
            }
            findViewById<EditText>(R.id.edit).hideKeyboard()
            false
        }
        // Goes through WittyLayout's overridden setBackgroundColor, which recolors its shaped
        // drawable and keeps the corners.
        findViewById<WittyLayout>(R.id.wiy_layout).setBackgroundColor(backgroundColor)
    }

    fun setFilterClickListener(listener : OnClickListener){
        findViewById<ImageView>(R.id.iv_filter).setOnClickListener(listener)
    }


}
