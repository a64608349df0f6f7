/*
 * Renders a list of course applications. Each row shows the submit time, the course cover, name,
 * stage tag and intro, and a status label whose wording and color depend on applyType. Rejected
 * applications also reveal the reason text. LoadMoreModule lets the owning screen append more
 * records.
 */
package com.velrito.wittyedu.view.course.adapter

import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import android.widget.TextView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.course.displayStage
import com.velrito.wittyedu.net.http.response.CourseApplyModel
import com.velrito.wittyedu.view.course.fragment.ApplyRecordListFragment.ApplyType
import com.velrito.wittyedu.widget.WittyTextView

class CourseApplyRecordAdapter : BaseQuickAdapter<CourseApplyModel, BaseViewHolder>(R.layout.item_course_apply_record), LoadMoreModule {
    /**
     * Read on every bind, so set it before data is shown. After a change, visible rows keep their
     * old labels until they are refreshed. Defaults to study applications.
     */
    var applyType: ApplyType = ApplyType.APPLY_STUDY
    override fun convert(holder: BaseViewHolder, item: CourseApplyModel) {
        val tvDate = holder.getView<TextView>(R.id.tv_date)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)
        val ivImage = holder.getView<ShapeableImageView>(R.id.image)
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvTag = holder.getView<WittyTextView>(R.id.tv_tag)
        val tvTips = holder.getView<TextView>(R.id.tv_tips)
        val tvReason = holder.getView<TextView>(R.id.tv_reason)

        // createdTime is formatted by toTime as year.month.day hour:minute after a fixed prefix.
        tvDate.text = "申请时间：${item.createdTime.toTime("yyyy.MM.dd HH:mm")}"

        // A null course leaves the cover, name and intro null and hides the tag, since a null
        // displayStage counts as empty.
        ivImage.loadImage(item.course?.cover)
        tvName.text = item.course?.name
        val stageDes = item.course?.displayStage
        // An empty or missing stage hides the tag instead of showing a blank pill. visible() is
        // needed in the other branch because a recycled row may have been hidden.
        if (stageDes.isNullOrEmpty()) {
            tvTag.gone()
        } else {
            tvTag.text = stageDes
            tvTag.visible()
        }
        tvTips.text = item.course?.intro
        // Reset on every bind so that a row recycled from a rejected item does not keep its reason
        // showing. Only the two rejected cases below make it visible again.
        tvReason.gone()
        tvReason.text = item.reason

        // Study applications use status 0..2, coaching applications use 3..6
        when (applyType) {
            ApplyType.APPLY_STUDY -> {
                when (item.status) {
                    CourseApplyModel.Status.STUDY_WAITING -> {
                        tvStatus.text = "待后台审核"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                    }
                    CourseApplyModel.Status.STUDY_PASSED -> {
                        tvStatus.text = "审核通过"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTheme))
                    }
                    CourseApplyModel.Status.STUDY_REJECTED -> {
                        tvStatus.text = "审核未通过"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                        tvReason.visible()
                    }
                    else -> {
                        tvStatus.text = ""
                    }
                }
            }
            else -> {
                when (item.status) {
                    CourseApplyModel.Status.TRIAL_WAITING -> {
                        tvStatus.text = "待试讲"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                    }
                    CourseApplyModel.Status.TRIAL_PASSED -> {
                        tvStatus.text = "试讲通过"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTheme))
                    }
                    CourseApplyModel.Status.TRIAL_REJECTED -> {
                        tvStatus.text = "试讲未通过"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                        tvReason.visible()
                    }
                    CourseApplyModel.Status.TRIAL_FEEDBACK -> {
                        tvStatus.text = "等待反馈"
                        tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTitle))
                    }
                    else -> {
                        tvStatus.text = ""
                    }
                }
            }
        }
    }
}
