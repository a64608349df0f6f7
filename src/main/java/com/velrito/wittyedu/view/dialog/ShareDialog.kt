/*
 * Bottom sheet that offers share targets and reports the one chosen. The init block inflates the
 * layout and wires each button to send its ShareType to the stored listener and then close the
 * sheet. The chainable setShareTypeList and setOnSelectListener then choose which buttons appear
 * and who receives the choice.
 */
package com.velrito.wittyedu.view.dialog

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.visible

class ShareDialog(context: Context) : BottomSheetDialog(context) {
    private var mBehavior: BottomSheetBehavior<FrameLayout>

    init {
        val contentView = View.inflate(context, R.layout.dialog_share, null)
        setContentView(contentView)
        // Clears the background of the sheet container so the inflated layout's own background
        // shows.
        window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
        val parent = contentView.parent as FrameLayout
        mBehavior = BottomSheetBehavior.from(parent)
        // Dragging the sheet down hides it instead of stopping at the collapsed height.
        mBehavior.setSkipCollapsed(true)

        // 微信分享
        findViewById<TextView>(R.id.tv_wechat)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.WX_IM)
            dismiss()
        }

        // 微信朋友圈分享
        findViewById<TextView>(R.id.tv_wechat_moment)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.WX_TIMELINE)
            dismiss()
        }

        // 保存本地
        findViewById<TextView>(R.id.tv_download)!!.setOnClickListener {
            onSelectCallBack?.invoke(ShareType.DOWNLOAD)
            dismiss()
        }

        findViewById<TextView>(R.id.tv_cancel)!!.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Declared after init, so this null initializer runs after the block. The click lambdas read
     * it only at tap time, so a listener set later still receives the choice.
     */
    private var onSelectCallBack: ((ShareType) -> Unit)? = null

    /**
     * Only makes the listed buttons visible. Types left out keep the visibility the layout gives
     * them, and an empty list changes nothing.
     */
    fun setShareTypeList(typeList: List<ShareType>): ShareDialog {
        typeList.forEach {
            when (it) {
                ShareType.WX_IM -> findViewById<TextView>(R.id.tv_wechat)!!.visible()
                ShareType.WX_TIMELINE -> findViewById<TextView>(R.id.tv_wechat_moment)!!.visible()
                ShareType.DOWNLOAD -> findViewById<TextView>(R.id.tv_download)!!.visible()
            }
        }
        return this
    }

    fun setOnSelectListener(listener: ((type: ShareType) -> Unit)): ShareDialog {
        onSelectCallBack = listener
        return this
    }

    enum class ShareType {
        WX_IM,
        WX_TIMELINE,
        DOWNLOAD
    }
}
