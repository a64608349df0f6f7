package com.velrito.wittyedu.view.msg.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.model.notice.moment
import com.velrito.wittyedu.widget.WittyLayout

class MessageCommentAdapter :
    BaseQuickAdapter<NoticeModel, BaseViewHolder>(R.layout.item_message_comment),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: NoticeModel) {
        // Uses the image id from the com.velrito.push R class. The image is null when the moment or
        // its contents are absent.
        holder.getView<ShapeableImageView>(com.velrito.push.R.id.image).loadImage(
            item.moment()?.contents?.firstOrNull()?.image
        )
        holder.getView<TextView>(R.id.tvDate).text =
            item.createdTime.toTime("MM-dd HH:mm")
        holder.getView<TextView>(R.id.tvContent).text =
            item.content
        val dot_view = holder.getView<WittyLayout>(R.id.dot_view)
        // Sets the dot from the current read state. readChanged below keeps it in step after
        // binding.
        if (item.isRead) {
            dot_view.gone()
        } else {
            dot_view.visible()
        }
        // Replaced on every bind so the callback targets this holder's dot, and only while the
        // dot still shows this item.
        dot_view.tag = item
        item.readChanged = {
            if (dot_view.tag === item) {
                if (it) {
                    dot_view.gone()
                } else {
                    dot_view.visible()
                }
            }
        }
    }
}
