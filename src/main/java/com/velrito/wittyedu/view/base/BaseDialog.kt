package com.velrito.wittyedu.view.base

import android.app.Dialog
import android.content.Context
import android.os.Bundle

import androidx.annotation.LayoutRes

/**
 * Dialog whose content is [initLayout]; [initData] runs once the content is set, when the dialog
 * is first created, so subclass fields are ready by then.
 */
abstract class BaseDialog(context: Context) : Dialog(context) {

    @LayoutRes
    abstract fun initLayout(): Int

    abstract fun initData()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(initLayout())
        initData()
    }
}
