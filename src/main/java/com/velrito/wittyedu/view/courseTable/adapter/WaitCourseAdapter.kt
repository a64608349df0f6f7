/*
 * A load-more capable list adapter that fills item_course_wait rows from LessonModel data. For
 * each row, convert first copies the holder's views into the adapter's own fields through iniView,
 * then bind writes the lesson into those fields. Rows of type "lesson" show an age tag, the
 * duration in minutes, the student's name and age, a gender icon and the go button. Any other type
 * shows a fixed label and clears or hides those views, so a recycled row keeps no lesson data.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.isToday
import com.velrito.wittyedu.common.ext.loadImageFromResource
import com.velrito.wittyedu.common.ext.toAge
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.account.Gender
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.widget.WittyTextView
import java.util.Date

class WaitCourseAdapter : BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_course_wait),
    LoadMoreModule {

    /**
     * These fields belong to the adapter, not to a row: they hold the views of the holder most
     * recently passed to convert, and each call overwrites them.
     */
    private lateinit var date: TextView
    private lateinit var today: TextView
    private lateinit var name: TextView
    private lateinit var course: TextView
    private lateinit var tag: WittyTextView
    private lateinit var duration: TextView
    private lateinit var student: TextView
    private lateinit var sex: ImageView
    private lateinit var btnGo: TextView

    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        // This order is required, since bind writes only into the fields iniView has just set;
        // calling bind before any convert throws UninitializedPropertyAccessException.
        iniView(holder)
        bind(item)
    }

    private fun iniView(holder: BaseViewHolder) {
        holder.apply {
            date = getView(R.id.tv_date)
            today = getView(R.id.tv_today)
            name = getView(R.id.tv_name)
            course = getView(R.id.tv_course)
            tag = getView(R.id.tag)
            duration = getView(R.id.tv_duration)
            student = getView(R.id.tv_student)
            sex = getView(R.id.iv_sex)
            btnGo = getView(R.id.btn_go)
        }
    }

    fun bind(lessonModel: LessonModel) {
        // The start time is handed to Date and toTime as a number, and the today marker depends
        // only on isToday for that instant.
        lessonModel.appointment?.startTime.let {
            if (it != null) {
                val isToday = Date(it).isToday()
                date.text = it.toTime("yyyy-MM-dd HH:mm")
                today.visibility = if (isToday) View.VISIBLE else View.GONE
            } else {
                // With no start time the row shows a fixed text, clears the selected state and
                // hides the today marker.
                date.text = "未知"
                date.isSelected = false
                today.gone()
            }
        }
        name.text = lessonModel.courseName
        course.text = lessonModel.name
        when (lessonModel.type) {
            "lesson" -> {
                tag.visible()
                tag.text = lessonModel.category.age.name
                // Milliseconds are converted to whole minutes and truncated, so 2,730,000 ms gives
                // 45.
                duration.text = "时长：" + (lessonModel.duration/60000).toInt() + "分钟"
                val birthday = lessonModel.receiver.child.childInfo?.birthday
                // The text is cleared before appending because the view is reused, which yields
                // the label, the name or a fallback, and the age in brackets only when a birthday
                // exists.
                student.text = ""
                student.append("学生：")
                student.append(lessonModel.receiver.child.childInfo?.name?:"未知")
                if (birthday!=null){
                    student.append("（${Date(birthday).toAge()}）")
                }
                // Any value other than FEMALE, including a missing childInfo, gets the male icon.
                if (lessonModel.receiver.child.childInfo?.gender==Gender.FEMALE){
                    sex.loadImageFromResource(R.drawable.svg_sex_female)
                }else{
                    sex.loadImageFromResource(R.drawable.svg_sex_male)
                }
                btnGo.visible()
            }
            else -> {
                tag.gone()
                duration.text = ""
                student.text = "教管"
                sex.loadImageFromResource(R.drawable.svg_sex_male)
                btnGo.gone()
            }
        }
    }
}
