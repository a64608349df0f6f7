/*
 * Binds each teachable course to a row showing its name, remark, reward price and a slide switch,
 * and passes switch flips to an optional callback. The switch starts from the item's teachable
 * flag, and the adapter never writes that flag back.
 */
package com.velrito.wittyedu.view.course.adapter

import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.model.wallet.getYuan
import com.velrito.wittyedu.net.http.response.TeachableInfo
import com.velrito.wittyedu.widget.SlideButton
import com.velrito.wittyedu.widget.WittyTextView

class CoachCourseAdapter(
    val onSlideCheckedChange: ((data: TeachableInfo, isChecked: Boolean) -> Unit)? = null
) : BaseQuickAdapter<TeachableInfo, BaseViewHolder>(R.layout.item_course_coachable) {

    override fun convert(holder: BaseViewHolder, item: TeachableInfo) {
        val tvName = holder.getView<TextView>(R.id.tv_name)
        val tvRemark = holder.getView<WittyTextView>(R.id.tv_tag)
        val tvUnitPrice = holder.getView<TextView>(R.id.tv_unit_price)
        val slideButton = holder.getView<SlideButton>(R.id.slide)
        tvName.text = item.name
        tvRemark.text = item.remark
        // The price text is the yuan sign, then getYuan's formatting of rewardPrice, then a
        // per-lesson-hour suffix.
        tvUnitPrice.text = "￥" + item.rewardPrice.getYuan() + "/课时"

        slideButton.setChecked(item.teachable)
        // A new listener is set on each bind so that a recycled row reports the item it now shows.
        // With no callback, flips are ignored. Unless the caller updates teachable, a rebind
        // restores the old position.
        slideButton.setOnCheckedChangeListener(object : SlideButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: SlideButton, isChecked: Boolean) {
                onSlideCheckedChange?.invoke(item, isChecked)
            }
        })
    }

}
