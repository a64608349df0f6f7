/*
 * Fills search-result rows with a course group's cover, stage tag and name. LoadMoreModule lets
 * the results list append further pages.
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

class SearchCourseAdapter : BaseQuickAdapter<CourseGroup, BaseViewHolder>(R.layout.item_search_course), LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: CourseGroup) {
        val image = holder.getView<ShapeableImageView>(R.id.iv_icon)
        val tag = holder.getView<WittyTextView>(R.id.tv_tag)
        val title = holder.getView<TextView>(R.id.tv_title)
        image.loadImage(item.cover)
        // The tag is never hidden here, so a course with no stage shows an empty tag with whatever
        // visibility the layout gives it.
        tag.text = item.displayStage
        title.text = item.name
    }
}
