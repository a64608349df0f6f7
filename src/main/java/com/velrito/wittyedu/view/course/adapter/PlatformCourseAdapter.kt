/*
 * Binds platform course groups to rows of cover, name and stage tag. LoadMoreModule allows the
 * owning list to page in more groups.
 */
package com.velrito.wittyedu.view.course.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.model.course.CourseGroup
import com.velrito.wittyedu.model.course.displayStage
import com.velrito.wittyedu.widget.WittyTextView

class PlatformCourseAdapter : BaseQuickAdapter<CourseGroup, BaseViewHolder>(R.layout.item_platform_course), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: CourseGroup) {
        val ivIcon = holder.getView<ShapeableImageView>(R.id.iv_icon)
        val tvName = holder.getView<TextView>(R.id.tv_title)
        val tvStage = holder.getView<WittyTextView>(R.id.tv_tag)
        ivIcon.loadImage(item.cover)
        tvName.text = item.name
        // Unlike StudyCourseAdapter and CourseApplyRecordAdapter, an empty stage is not hidden
        // here. The tag keeps its layout visibility and simply shows empty text.
        val stage = item.displayStage
        tvStage.text = stage
    }
}
