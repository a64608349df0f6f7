/*
 * Builds an alert from dialog_custom that starts with only the message and the confirm button
 * visible; confirm just closes it by default. onCreate styles the window with a white rounded
 * background at 80% of the screen width. The title, the cancel button and the divider appear only
 * once their setters are called.
 */
package com.velrito.wittyedu.view.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.velrito.wittyedu.R

/**
 * Alert with an optional title, a message and up to two buttons. Every setter returns the dialog
 * so calls can be chained. The title and the cancel button stay hidden unless set.
 */
open class CustomDialog(context: Context, cancelable: Boolean = true) : Dialog(context) {

    private val tvTitle: TextView
    private val tvMessage: TextView
    private val btnConfirm: TextView
    private val btnCancel: TextView
    private val buttonDivider: View

    init {
        setContentView(R.layout.dialog_custom)
        setCancelable(cancelable)
        // Touching outside cancels only when the dialog is cancelable, matching the back-key rule.
        setCanceledOnTouchOutside(cancelable)
        tvTitle = findViewById(R.id.tv_title)
        tvMessage = findViewById(R.id.tv_message)
        btnConfirm = findViewById(R.id.btn_confirm)
        btnCancel = findViewById(R.id.btn_cancel)
        buttonDivider = findViewById(R.id.button_divider)
        // Spans in the message (policy links) stay clickable.
        tvMessage.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight keeps a tapped link from leaving a coloured background behind.
        tvMessage.highlightColor = Color.TRANSPARENT
        tvTitle.visibility = View.GONE
        btnCancel.visibility = View.GONE
        buttonDivider.visibility = View.GONE
        // This default confirm action is replaced when setConfirmListener binds its own click
        // listener.
        btnConfirm.setOnClickListener { dismiss() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.apply {
            setBackgroundDrawable(GradientDrawable().apply {
                setColor(Color.WHITE)
                // 12dp is converted to pixels: at density 3 the corners get a 36px radius.
                cornerRadius = 12 * context.resources.displayMetrics.density
            })
            // On a screen 1080px wide the dialog is 864px wide, and as tall as its content.
            val width = (context.resources.displayMetrics.widthPixels * 0.8f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    fun setTitle(title: String): CustomDialog {
        tvTitle.text = title
        // Passing an empty string hides the title again.
        tvTitle.visibility = if (title.isEmpty()) View.GONE else View.VISIBLE
        return this
    }

    fun setMessage(msg: CharSequence, gravity: Int = Gravity.CENTER): CustomDialog {
        tvMessage.text = msg
        tvMessage.gravity = gravity
        return this
    }

    /**
     * With [autoDismiss] the dialog closes after [listener] runs; otherwise the listener decides.
     */
    fun setConfirmListener(text: String, autoDismiss: Boolean = true, listener: ((Dialog) -> Unit)? = null): CustomDialog {
        bindButton(btnConfirm, text, autoDismiss, listener)
        return this
    }

    fun setCancelListener(text: String, autoDismiss: Boolean = true, listener: ((Dialog) -> Unit)? = null): CustomDialog {
        bindButton(btnCancel, text, autoDismiss, listener)
        // The divider is shown only together with the cancel button; nothing hides it again.
        buttonDivider.visibility = View.VISIBLE
        return this
    }

    private fun bindButton(button: TextView, text: String, autoDismiss: Boolean, listener: ((Dialog) -> Unit)?) {
        button.text = text
        button.visibility = View.VISIBLE
        button.setOnClickListener {
            // The listener runs first and receives the dialog. Without autoDismiss it must call
            // dismiss itself; with a null listener and autoDismiss, the button just closes the
            // dialog.
            listener?.invoke(this)
            if (autoDismiss) dismiss()
        }
    }
}
