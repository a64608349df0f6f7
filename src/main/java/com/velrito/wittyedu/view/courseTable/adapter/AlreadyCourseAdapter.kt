/*
 * Shows one finished lesson per row: course names, age tag, start and end times, length in
 * minutes, the student, and a review state that picks between the two work images and the action
 * button. For each row, convert first looks up the row's views into the shared fields, then bind
 * fills them from the LessonModel, so bind always reads whatever views initView stored last. The
 * adapter also takes on the list library's load-more module.
 */
package com.velrito.wittyedu.view.courseTable.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.loadImageFromResource
import com.velrito.wittyedu.common.ext.toAge
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.account.Gender
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.widget.WittyButton
import com.velrito.wittyedu.widget.WittyTextView

import java.util.Date

class AlreadyCourseAdapter: BaseQuickAdapter<LessonModel, BaseViewHolder>(R.layout.item_course_already), LoadMoreModule {

    /**
     * These fields hold the views of the row being bound at the moment; each convert call
     * overwrites all of them before any is read.
     */
    private lateinit var name: TextView
    private lateinit var status: TextView
    private lateinit var course: TextView
    private lateinit var tag: WittyTextView
    private lateinit var startDate: TextView
    private lateinit var endDate: TextView
    private lateinit var duration: TextView
    private lateinit var student: TextView
    private lateinit var sex: ImageView
    private lateinit var workLayout: ConstraintLayout
    private lateinit var studentWork: ShapeableImageView
    private lateinit var teacherWork: ShapeableImageView
    private lateinit var btnGo: WittyButton

    override fun convert(holder: BaseViewHolder, item: LessonModel) {
        // initView has to run before bind, since bind reads the lateinit fields and would throw on
        // the first row without them.
        initView(holder)
        bind(item)
    }

    private fun initView(holder: BaseViewHolder){
        name = holder.getView(R.id.tvCourseName)
        status = holder.getView(R.id.tv_status)
        course = holder.getView(R.id.tvCourse)
        tag = holder.getView(R.id.tvTag)
        startDate = holder.getView(R.id.tv_start_date)
        endDate = holder.getView(R.id.tv_end_date)
        duration = holder.getView(R.id.tv_time)
        student = holder.getView(R.id.tv_student)
        sex = holder.getView(R.id.iv_sex)
        workLayout = holder.getView(R.id.work_layout)
        studentWork = holder.getView(R.id.iv_student_work)
        teacherWork = holder.getView(R.id.iv_teacher_work)
        // The button is found under the id btnCancel; bind shows it only while a lesson waits for
        // review.
        btnGo = holder.getView(R.id.btnCancel)
    }

    private fun bind(lessonModel: LessonModel){
        name.text = lessonModel.courseName
        course.text = lessonModel.name
        tag.text = lessonModel.category.age.name
        // A time of 0 stands for no value and shows 未开始; any other value is passed to toTime with
        // the given pattern.
        startDate.text =
            "开始时间：${if(lessonModel.runningTime == 0L) "未开始" else lessonModel.runningTime.toTime("yyyy.MM.dd HH:mm")}"
        endDate.text =
            "结束时间：${if(lessonModel.finishedTime == 0L) "未开始" else lessonModel.finishedTime.toTime("yyyy.MM.dd HH:mm")}"
        // Minutes are the gap between the two times divided by 60000 with integer division, e.g.
        // 5,430,000 gives 90 and 119,999 gives 1; if either time is 0 the length is 0.
        duration.text =
            "时长：${if(lessonModel.runningTime == 0L || lessonModel.finishedTime == 0L) 0 else (lessonModel.finishedTime - lessonModel.runningTime).div(1000 * 60).toInt()}分钟"
        // childInfo may be null: the name then shows 未知 and the birthday falls back to 0L before
        // the age is computed.
        val child = lessonModel.receiver.child.childInfo
        student.text = "学生：${child?.name ?: "未知"}（${
            Date(child?.birthday ?: 0L).toAge()
        }）"
        // Any gender other than FEMALE, including a missing child, gets the male icon.
        if (child?.gender == Gender.FEMALE) {
            sex.loadImageFromResource(R.drawable.svg_sex_female)
        } else {
            sex.loadImageFromResource(R.drawable.svg_sex_male)
        }
        // ERROR shows red 异常 and hides both the work images and the button; any other status uses
        // the theme colour and branches on whether work exists.
        when(lessonModel.status){
            LessonModel.Status.ERROR ->{
                status.text = "异常"
                status.setTextColor(Color.parseColor("#FF7676"))
                workLayout.gone()
                btnGo.gone()
            }
            else ->{
                status.setTextColor(ContextCompat.getColor(context, R.color.colorTheme))
                // With work the row reads 已点评 and shows the images; without it the run block shows
                // 待点评 and the button instead.
                lessonModel.work?.let {
                    status.text = "已点评"
                    workLayout.visible()
                    btnGo.gone()
                    var urlStudent: String? = null
                    var urlTeacher: String? = null
                    // first content is the student's work, second the teacher's
                    it.contents.forEachIndexed { index, workContent ->
                        when(index){
                            0 -> {
                                urlStudent = workContent.image
                                // The content object is kept on the image's tag so it can be read
                                // back from the view later.
                                studentWork.tag = workContent
                            }
                            1 -> {
                                urlTeacher = workContent.image
                                teacherWork.tag = workContent
                            }
                        }
                    }
                    // Entries past the second are ignored; with fewer than two, the missing URL
                    // stays null and is passed to loadImage as such.
                    studentWork.loadImage(urlStudent)
                    teacherWork.loadImage(urlTeacher)
                } ?: run{
                    status.text = "待点评"
                    workLayout.gone()
                    btnGo.visible()
                }
            }
        }
    }
}
