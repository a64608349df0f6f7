/*
 * Binds teacher moment cards for a BaseQuickAdapter list that supports load-more. For each item,
 * convert first looks up the row's views into adapter-level fields through initView and then calls
 * bind to fill them. bind must therefore run after initView on the same holder, because the fields
 * point at whichever row was converted last. bind sets the first content image, the teacher name,
 * the like count and icon, either a master badge or a star rating, and one inflated tag view per
 * label.
 */
package com.velrito.wittyedu.view.moment.adapter

import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.widget.WittyRatingBar
import com.velrito.wittyedu.widget.WittyTextView

class TeacherMomentAdapter :
    BaseQuickAdapter<MomentModel, BaseViewHolder>(R.layout.item_teacher_moment),
    LoadMoreModule {
    /**
     * These fields are shared by every row and overwritten on each convert call, so they should be
     * read only within that call.
     */
    private lateinit var image: ShapeableImageView
    private lateinit var tvName: TextView
    private lateinit var ratingBar: WittyRatingBar
    private lateinit var tvMaster: WittyTextView
    private lateinit var tvLikeNum: TextView
    private lateinit var tagsLayout: LinearLayout

    override fun convert(holder: BaseViewHolder, item: MomentModel) {
        initView(holder)
        bind(item)
    }

    private fun initView(holder: BaseViewHolder) {
        image = holder.getView(R.id.image)
        tvName = holder.getView(R.id.tv_name)
        ratingBar = holder.getView(R.id.ratingBar)
        tvMaster = holder.getView(R.id.tv_master)
        tvLikeNum = holder.getView(R.id.tv_like_num)
        tagsLayout = holder.getView(R.id.tags_layout)
    }

    private fun bind(momentModel: MomentModel) {
        // Loads null when contents is null or empty; otherwise it loads the first entry's image.
        image.loadImage(momentModel.contents?.let { if (it.isNotEmpty()) it.first().image else null })

        val teacherInfo = momentModel.userInfo?.teacherInfo

        // Falls back to a fixed placeholder name when the user info or teacher info is missing.
        tvName.text = teacherInfo?.name ?: "未知"
        tvLikeNum.text = momentModel.likeCount.toString()
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (momentModel.liked) R.drawable.svg_liked else R.drawable.svg_like,
            0,
            0,
            0
        );

        // Master teachers show only the badge; others show the rating, with level 0 when the score
        // is absent.
        if (teacherInfo?.master == true) {
            tvMaster.visible()
            ratingBar.gone()
        } else {
            tvMaster.gone()
            ratingBar.visible()
            ratingBar.setRatingNum(teacherInfo?.score?.level ?: 0)
        }

        // A recycled row keeps its earlier tags, so they are cleared before this item's labels are
        // added; a null or empty labels list leaves the layout empty.
        tagsLayout.removeAllViews()
        teacherInfo?.labels?.forEach {
            // Each tag is inflated with no parent and then added by hand, one view per label.
            LayoutInflater.from(context)
                .inflate(R.layout.item_teacher_moment_tag, null)
                .apply {
                    findViewById<WittyTextView>(R.id.tag)?.text = it
                    tagsLayout.addView(this)
                }
        }

    }
}
