/*
 * Collects one comment in its own activity and hands it back through the activity result. The
 * counter and the send button follow the text after each edit. The launch helpers start it for a
 * result from either a fragment or an activity.
 */
package com.velrito.wittyedu.view.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.MAX_COMMENT_COUNT
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.widget.WittyButton

/**
 * Comment input: a text box over the calling screen. Send returns RESULT_OK with the text under
 * "text_content"; a tap outside the box closes it with RESULT_CANCELED.
 */
class CommentInputActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_comment_input)
        // The keyboard opens with the screen, and the window resizes so the box and the send
        // button stay above it.
        window.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        val edit = findViewById<EditText>(R.id.et_content)
        val count = findViewById<TextView>(R.id.tv_count)
        val send = findViewById<WittyButton>(R.id.btn_send)
        edit.hint = intent.getStringExtra(EXTRA_HINT) ?: ""
        // Input is cut at MAX_COMMENT_COUNT characters, so the counter never passes its limit.
        edit.filters = arrayOf(InputFilter.LengthFilter(MAX_COMMENT_COUNT))
        send.isEnabled = false
        count.text = "0/$MAX_COMMENT_COUNT"
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                count.text = "${s?.length ?: 0}/$MAX_COMMENT_COUNT"
                // Blank text, such as only spaces, disables send.
                send.isEnabled = !s.isNullOrBlank()
            }
        })
        send.setOnClickListener {
            // The text is trimmed before it is returned, so "  hi " comes back as "hi"; the empty
            // check stops text that trims to nothing.
            val text = edit.text.toString().trim()
            if (text.isEmpty()) return@setOnClickListener
            setResult(Activity.RESULT_OK, Intent().putExtra(EXTRA_TEXT_CONTENT, text))
            finish()
        }
        findViewById<View>(R.id.root).setOnClickListener {
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        edit.requestFocus()
    }

    companion object {
        private const val EXTRA_HINT = "extra_hint"
        /**
         * The key callers read the sent text from in their result intent.
         */
        const val EXTRA_TEXT_CONTENT = "text_content"

        /**
         * The fragment overload routes the result to the fragment's own onActivityResult rather
         * than to its host activity's.
         */
        fun launch(fragment: Fragment, hint: String, requestCode: Int) {
            @Suppress("DEPRECATION")
            fragment.startActivityForResult(intent(fragment.requireContext(), hint), requestCode)
        }

        fun launch(activity: Activity, hint: String, requestCode: Int) {
            @Suppress("DEPRECATION")
            activity.startActivityForResult(intent(activity, hint), requestCode)
        }

        private fun intent(context: Context, hint: String) =
            Intent(context, CommentInputActivity::class.java).putExtra(EXTRA_HINT, hint)
    }
}
