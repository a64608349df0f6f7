/*
 * Shows each teaching-norm media item as its image alone, loaded into a shapeable image view. No
 * text or click handling is bound here.
 */
package com.velrito.wittyedu.view.course.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.manager.media.NetMediaModel

class CourseTeachingNormsAdapter : BaseQuickAdapter<NetMediaModel, BaseViewHolder>(R.layout.item_course_teaching_norms) {
    override fun convert(holder: BaseViewHolder, item: NetMediaModel) {
        val image = holder.getView<ShapeableImageView>(R.id.iv_icon)
        // Only the image field of each NetMediaModel is used.
        image.loadImage(item.image)
    }
}
