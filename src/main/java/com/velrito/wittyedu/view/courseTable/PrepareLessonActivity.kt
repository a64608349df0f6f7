/*
 * Shows one lesson, passed as JSON, and keeps its courseware current. onCreate takes the
 * LessonModel from saved state if present, otherwise from the intent extra. It then fills the
 * header and courseware, requests the lesson description and registers on EventBus; onDestroy
 * unregisters. An EVENT_LESSON_INFO_CHANGED event carrying a lesson with the same id replaces
 * lessonModel and redraws the courseware through showWare. lessonModel is the only state, and it
 * is written back in onSaveInstanceState, so a recreated activity shows the latest lesson,
 * including one replaced by an event.
 */
package com.velrito.wittyedu.view.courseTable

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.manager.course.CourseManager
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getLessonDesc
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.courseTable.adapter.PrepareImageAdapter
import kotlinx.android.synthetic.main.activity_prepare_lesson.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 备课: the waiting lesson's information, its content text and its courseware, and the way to
 * AddLessonMaterialActivity. Saved courseware comes back through CourseManager.EVENT_LESSON_INFO_CHANGED.
 */
class PrepareLessonActivity : BaseActivity() {

    companion object {
        private const val EXTRA_LESSON_MODEL = "extra_lesson_model"

        /**
         * The lesson travels as JSON under EXTRA_LESSON_MODEL. The same key is reused for saved
         * state, so both places are read with the same fromJson.
         */
        fun launch(context: Context, lesson: LessonModel) {
            val intent = Intent(context, PrepareLessonActivity::class.java)
            intent.putExtra(EXTRA_LESSON_MODEL, lesson.toJson())
            context.startActivity(intent)
        }
    }

    private var lessonModel: LessonModel? = null
    private val imageAdapter by lazy { PrepareImageAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_prepare_lesson)
        // Saved state wins over the intent, so after recreation an updated lesson is kept. If both
        // are missing, lessonModel stays null: the views keep their layout defaults, the add
        // button does nothing and no description is requested.
        lessonModel = (savedInstanceState?.getString(EXTRA_LESSON_MODEL)
            ?: intent.getStringExtra(EXTRA_LESSON_MODEL))?.fromJson<LessonModel>()

        initView()
        initListener()
        loadDesc()
        // Registered after the views are filled, so a delivered event can redraw them right away;
        // events arrive on the main thread.
        EventBus.getDefault().register(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        lessonModel?.let { outState.putString(EXTRA_LESSON_MODEL, it.toJson()) }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // Four thumbnails per row.
        image_list.layoutManager = GridLayoutManager(this, 4)
        image_list.adapter = imageAdapter
        image_list.itemAnimator = null
        lessonModel?.run {
            tv_name.text = courseName
            tv_course.text = name
            tv_tag.text = category.age.name
            // A missing appointment or start time shows "未知" instead of a date.
            tv_date.text = "上课时间：${appointment?.startTime?.toTime("yyyy-MM-dd HH:mm") ?: "未知"}"
            tv_student.text = "学生：${receiver.child.childInfo?.name ?: "未知"}"
        }
        // showWare is also called from the event handler, so it must rebuild every courseware view
        // from lessonModel alone.
        showWare()
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        btn_add.setOnClickListener {
            lessonModel?.let { AddLessonMaterialActivity.launch(this, it) }
        }
    }

    /**
     * Video covers and images in the grid, the text notes below; "暂无课件" when there is none.
     */
    private fun showWare() {
        val ware = lessonModel?.getAllWare()
        // Videos come first, then images. Only their image field is used, and entries without one
        // are skipped: one video with a cover plus two images, one of them without an image, gives
        // two thumbnails.
        val images = (ware?.videos.orEmpty() + ware?.images.orEmpty()).mapNotNull { it.image }
        imageAdapter.reset(images)
        if (images.isEmpty()) image_list.gone() else image_list.visible()
        val texts = ware?.texts.orEmpty()
        tv_texts.text = texts.joinToString("\n")
        if (texts.isEmpty()) tv_texts.gone() else tv_texts.visible()
        // The empty label shows only when both the grid and the text notes are hidden.
        if (images.isEmpty() && texts.isEmpty()) tv_ware_empty.visible() else tv_ware_empty.gone()
    }

    private fun loadDesc() {
        // Without a lesson, no request is made and tv_desc keeps its layout default.
        val lesson = lessonModel ?: return
        // The description is looked up by courseId and uniqueId; the callback is moved to the main
        // thread before it touches tv_desc.
        ApiHelper.INSTANCE.getLessonDesc(lifecycleScope, lesson.courseId, lesson.uniqueId) {
            withContext(Dispatchers.Main) {
                val desc = it.success
                // A null or empty description hides the view rather than showing a blank line.
                if (desc.isNullOrEmpty()) {
                    tv_desc.gone()
                } else {
                    tv_desc.text = desc
                    tv_desc.visible()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            CourseManager.EVENT_LESSON_INFO_CHANGED -> {
                val lesson = event.obj1 as? LessonModel
                // Events for other lessons, or whose obj1 is not a LessonModel, are ignored. Only
                // the courseware is redrawn; the header texts set in initView stay as they were.
                if (lesson != null && lesson.id == lessonModel?.id) {
                    lessonModel = lesson
                    showWare()
                }
            }
        }
    }
}
