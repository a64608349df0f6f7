/*
 * Shows a comment and its replies in a RecyclerView, all through one ViewHolder class. The item at
 * position 0 uses the comment layout and every later item uses the reply layout. getItemViewType
 * picks the type from the position, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder passes getItem(position) to ViewHolder.bind. Taps on the like count are
 * forwarded with the tapped item to the optional clickLike callback.
 */
package com.velrito.wittyedu.view.moment.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.doWithPosition
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImageForAvatar
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.toTimePeriod
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.view.base.BaseAdapter

class ReplayDetailsAdapter(val clickLike: ((CommentModel) -> Unit)? = null) :
    BaseAdapter<CommentModel, ReplayDetailsAdapter.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_COMMENT = 0
        const val VIEW_TYPE_REPLY = 1
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val avatar: ImageView = itemView.findViewById(R.id.avatar)
        private val name: TextView = itemView.findViewById(R.id.tv_name)
        private val time: TextView = itemView.findViewById(R.id.tv_time)
        private val likeNum: TextView = itemView.findViewById(R.id.tv_like_num)
        private val content: TextView = itemView.findViewById(R.id.tv_content)
        /**
         * The type is not declared, so the value may be null; bind uses ?. so that a layout
         * without tv_reply_num still binds its other views.
         */
        private val replyCount = itemView.findViewById<TextView>(R.id.tv_reply_num)

        init {
            likeNum.setOnClickListener {
                it.repeatClickLock()
                // Inside this block, it is the value doWithPosition supplies, not the clicked
                // view, and it is passed to getItem as the adapter index.
                doWithPosition {
                    clickLike?.invoke(getItem(it))
                }
            }
        }

        fun bind(comment: CommentModel) {
            avatar.loadImageForAvatar(comment.info.senderAvatar)
            name.text = comment.info.senderName;
            // The relative period text and the HH:mm clock time are joined with no separator
            // between them.
            time.text = comment.createdTime.toTimePeriod() + comment.createdTime.toTime("HH:mm")
            // With no likes the text label replaces a 0, so 3 likes show 3 and an empty list shows
            // the label.
            likeNum.text = (if (comment.likes.size > 0) comment.likes.size else "点赞").toString();
            // The icon goes in the end slot, and liked picks the filled drawable.
            likeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, if (comment.liked) R.drawable.svg_liked else R.drawable.svg_like, 0
            )
            content.text = comment.info.content
            replyCount?.text = "全部回复（${comment.replyInfo.count}）"
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return when (viewType) {
            VIEW_TYPE_COMMENT -> ViewHolder(parent.inflate(R.layout.item_replay_comment))
            else -> ViewHolder(parent.inflate(R.layout.item_replay))
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun getItemViewType(position: Int): Int {
        // Only row 0 is the parent comment; rows 1 onward are replies.
        return if (position == 0) VIEW_TYPE_COMMENT else VIEW_TYPE_REPLY
    }
}
