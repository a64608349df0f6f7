/*
 * Turns an optional callback into a dialog listener. A null callback does nothing.
 */
package com.velrito.wittyedu.view.room

import android.app.Dialog

internal class CancelDialogListener(private val cancel: (() -> Unit)?) : (Dialog) -> Unit {

    override fun invoke(dialog: Dialog) {
        cancel?.invoke()
    }

}
