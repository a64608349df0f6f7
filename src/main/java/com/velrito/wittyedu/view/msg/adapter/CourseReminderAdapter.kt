/*
 * Binds each notice row in the course reminder list from the lesson attached to the notice,
 * showing course, teacher, duration, lesson status, the receiving child's gender icon, name and
 * age, and the lesson start time. Every lesson field is read null-safely, so a notice without a
 * lesson still binds with blank or fallback text. The unread dot follows the notice's isRead flag
 * at bind time, and afterwards through the readChanged callback set here.
 */
package com.velrito.wittyedu.view.msg.adapter

import android.graphics.Color
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.loadImageFromResource
import com.velrito.wittyedu.common.ext.toAge
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.model.notice.lesson
import com.velrito.wittyedu.widget.WittyLayout
import java.util.Date

class CourseReminderAdapter : BaseQuickAdapter<NoticeModel, BaseViewHolder>(R.layout.item_course_reminder),
    LoadMoreModule {
    override fun convert(holder: BaseViewHolder, item: NoticeModel) {
        val tvCourseName = holder.getView<TextView>(R.id.tv_course_name)
        val tvTeacherName = holder.getView<TextView>(R.id.tv_teacher_name)
        val tvStatus = holder.getView<TextView>(R.id.tv_status)
        val tv_schedule_time = holder.getView<TextView>(R.id.tv_schedule_time)
        val iv_sex = holder.getView<ImageView>(R.id.iv_sex)
        val dot_view = holder.getView<WittyLayout>(R.id.dot_view)
        val tvStudent = holder.getView<TextView>(R.id.tv_student)
        val tvContent = holder.getView<TextView>(R.id.tvContent)


        val lesson = item.lesson()
        tvCourseName.text = lesson?.courseName ?: ""
        tvTeacherName.text = lesson?.name ?: ""

        // duration is treated as milliseconds and divided with whole-number division: 5,430,000 ms
        // gives 90 minutes, with the extra 30 seconds dropped; a missing lesson gives 0.
        tv_schedule_time.text = "时长："+((lesson?.duration ?: 0L) / (1000 * 60)).toInt()+"分钟"

        when (lesson?.status) {
            LessonModel.Status.WAITING -> tvStatus.text = "待上"
            LessonModel.Status.RUNNING -> tvStatus.text = "上课中"
            LessonModel.Status.COMPLETED -> tvStatus.text = "已上"
            else -> tvStatus.text = "异常"
        }

        // Only a missing status or ERROR turns the text red; WAITING, RUNNING and COMPLETED use
        // the theme colour.
        if (lesson?.status == null || lesson?.status == LessonModel.Status.ERROR) {
            tvStatus.setTextColor(Color.parseColor("#FF7676"))
        } else {
            tvStatus.setTextColor(ContextCompat.getColor(context, R.color.colorTheme))
        }
        val receiverChildInfo = lesson?.receiver?.child?.childInfo

        // Only gender 1 picks the female icon; any other value, or missing child info, shows the
        // male icon.
        if (receiverChildInfo?.gender == 1) {
            iv_sex.loadImageFromResource(R.drawable.svg_sex_female)
        } else {
            iv_sex.loadImageFromResource(R.drawable.svg_sex_male)
        }
        val birthday = receiverChildInfo?.birthday
        // Cleared before the appends below, since a recycled row's TextView still holds the
        // previous notice's student text.
        tvStudent.text = ""


        tvStudent.append("学生：")
        tvStudent.append(receiverChildInfo?.name ?: "未知")
        // The age suffix is added only when a birthday exists; otherwise the line ends after the
        // name or 未知.
        if (birthday != null) {
            tvStudent.append("（${Date(birthday).toAge()}）")
        }



        tvContent.text = "本节课程将于${lesson?.appointment?.startTime?.toTime("yyyy-MM-dd HH:mm")}开始，请提前做好准备"

        if (item.isRead) {
            dot_view.gone()
        } else {
            dot_view.visible()
        }
        // Reassigned on every bind. The dot is tagged with the item it shows, so once its row is
        // recycled for another notice this item's read change leaves it alone.
        dot_view.tag = item
        item.readChanged = {
            if (dot_view.tag === item) {
                if (it) {
                    dot_view.gone()
                } else {
                    dot_view.visible()
                }
            }
        }
    }
}
