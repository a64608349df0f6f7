/*
 * Binds notice rows for a list that can load more pages. Each row shows the first image of the
 * notice's moment, its creation time, its text and a dot while it is unread. The dot is set when
 * the row is bound and again whenever the item's readChanged callback fires, but only while the
 * view's tag still holds that item.
 */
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

class MessageParentCommentAdapter : BaseQuickAdapter<NoticeModel, BaseViewHolder>(R.layout.item_message_like),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: NoticeModel) {
        // A missing moment or empty contents list passes null to loadImage.
        holder.getView<ShapeableImageView>(com.velrito.push.R.id.image).loadImage(
            item.moment()?.contents?.firstOrNull()?.image
        )
        holder.getView<TextView>(R.id.tvDate).text =
            item.createdTime.toTime("MM-dd HH:mm")
        holder.getView<TextView>(R.id.tvContent).text =
            item.content
        val dotView = holder.getView<WittyLayout>(R.id.dot_view)
        if (item.isRead) {
            dotView.gone()
        } else {
            dotView.visible()
        }
        // Re-bound each time so a later read state change toggles the dot of the current row,
        // and only while that row still shows this item.
        dotView.tag = item
        // Assigning the callback replaces any earlier one on this item, so only the most recently
        // bound row's dot can react.
        item.readChanged = {
            if (dotView.tag === item) {
                // A true argument means the notice is now read, so the dot hides; false shows it
                // again.
                if (it) {
                    dotView.gone()
                } else {
                    dotView.visible()
                }
            }
        }
    }
}
