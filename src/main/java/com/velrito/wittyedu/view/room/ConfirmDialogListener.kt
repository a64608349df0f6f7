/*
 * Turns a required callback into a dialog listener and ignores the dialog argument.
 */
package com.velrito.wittyedu.view.room

import android.app.Dialog

internal class ConfirmDialogListener(private val confirm: () -> Unit) : (Dialog) -> Unit {

    override fun invoke(dialog: Dialog) {
        confirm()
    }
}
