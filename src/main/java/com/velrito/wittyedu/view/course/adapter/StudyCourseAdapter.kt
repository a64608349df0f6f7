/*
 * Lists courses drawn from application records, reading each row's cover, name and stage from the
 * nested course. The application's own status and reason are not shown.
 */
package com.velrito.wittyedu.view.course.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.course.displayStage
import com.velrito.wittyedu.net.http.response.CourseApplyModel
import com.velrito.wittyedu.widget.WittyTextView

class StudyCourseAdapter : BaseQuickAdapter<CourseApplyModel, BaseViewHolder>(R.layout.item_course_study) {
    override fun convert(holder: BaseViewHolder, item: CourseApplyModel) {
        val ivIcon = holder.getView<ShapeableImageView>(R.id.iv_icon)
        val tvName = holder.getView<TextView>(R.id.tv_title)
        val tvStage = holder.getView<WittyTextView>(R.id.tv_tag)
        // course may be null. In that case the cover and name are null and the tag is hidden
        // below.
        ivIcon.loadImage(item.course?.cover)
        tvName.text = item.course?.name
        val stage = item.course?.displayStage
        // The else branch calls visible() to undo a hide left over from a recycled row.
        if (stage.isNullOrEmpty())
            tvStage.gone()
        else {
            tvStage.text = stage
            tvStage.visible()
        }
    }
}
