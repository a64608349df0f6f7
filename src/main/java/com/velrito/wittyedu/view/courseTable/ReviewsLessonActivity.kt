/*
 * Shows one finished lesson's details and its recorded videos in a two-column grid, and lets the
 * user pick one video to publish a review from. The lesson arrives either as JSON in the launch
 * intent or as an id that is fetched over the network before the header and list are filled.
 * Picking a video sets the adapter's selectPosition, which the publish button reads before it
 * opens the camera screen. A camera result carrying a non-empty path goes to publishWork, and a
 * publish-success event on the EventBus closes the screen.
 */
package com.velrito.wittyedu.view.courseTable

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.loadImageFromResource
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.account.Gender
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getLesson
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.CameraActivity
import com.velrito.wittyedu.view.common.PreviewMediaActivity
import com.velrito.wittyedu.view.common.PublishMomentActivity
import kotlinx.android.synthetic.main.activity_reviews_lesson.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.properties.Delegates
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 *  课程回顾
 */
class ReviewsLessonActivity : BaseActivity() {

    companion object {
        private const val TAG = "ReviewsLessonActivity"
        private const val EXTRA_LESSON_MODEL = "extra_lesson_model"
        private const val EXTRA_LESSON_ID = "extra_lesson_id"
        private const val REQUEST_CODE_CAMERA = 100

        /**
         * Sends the whole lesson as JSON, so onCreate can build the screen at once without a
         * network call.
         */
        fun launch(context: Context, lessonModel: LessonModel) {
            val intent = Intent(context, ReviewsLessonActivity::class.java)
            intent.putExtra(EXTRA_LESSON_MODEL, lessonModel.toJson())
            context.startActivity(intent)
        }

        /**
         * Sends only the id, so onCreate must fetch the lesson before it can show anything.
         */
        fun launchForId(context: Context, lessonId: String) {
            val intent = Intent(context, ReviewsLessonActivity::class.java)
            intent.putExtra(EXTRA_LESSON_ID, lessonId)
            context.startActivity(intent)
        }
    }

    private var lessonModel: LessonModel? = null
    private val adapter by lazy {
        VideoAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reviews_lesson)
        // The saved state carries no lesson of its own, so fall back to the launch intent
        lessonModel = savedInstanceState?.getString(EXTRA_LESSON_MODEL)?.fromJson<LessonModel>()
            ?: intent.getStringExtra(EXTRA_LESSON_MODEL)?.fromJson<LessonModel>()

        if (lessonModel == null) {
            val lessonId = savedInstanceState?.getString(EXTRA_LESSON_ID)
                ?: intent.getStringExtra(EXTRA_LESSON_ID)
            if (!lessonId.isNullOrEmpty()) {
                // The callback switches to the main thread before it touches any views. On failure
                // nothing is drawn, and the header and grid stay empty.
                ApiHelper.INSTANCE.getLesson(lifecycleScope, lessonId) {
                    withContext(Dispatchers.Main) {
                        if (it.isSuccess) {
                            lessonModel = it.success
                            initView()
                            loadData()
                        }
                    }
                }
            }
        } else {
            initView()
            loadData()
        }

        // Runs whether or not the lesson is loaded yet. It reaches the lazy adapter, which creates
        // it, so the click handlers exist before any data arrives.
        initListener()
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        // Matches the register call in onCreate, so events stop reaching this activity once it is
        // destroyed.
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        recyclerView.layoutManager = GridLayoutManager(this, 2, RecyclerView.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        lessonModel?.run {
            tv_name.text = courseName
            tv_course.text = name
            tv_tag.text = category.age.name
            tv_start_date.text = "开始时间：${runningTime.toTime("yyyy.MM.dd HH:mm")}"
            tv_end_date.text = "结束时间：${finishedTime.toTime("yyyy.MM.dd HH:mm")}"
            // Whole minutes between start and finish, with any remainder dropped. For example,
            // 10:00 to 10:45 gives 2,700,000 ms / 60,000 = 45. If either timestamp is 0, it shows
            // 0 rather than a huge or negative span.
            tv_duration.text = "时长：${if (runningTime == 0L || finishedTime == 0L) {
                0
            } else ((finishedTime - runningTime) / (60 * 1000)).toInt()}分钟"
            val child = receiver.child
            val childInfo = child.childInfo
            tv_student.text = "学生：${childInfo?.name ?: "未知"}"
            // Every gender other than FEMALE, including a missing childInfo, gets the male icon.
            if (childInfo?.gender == Gender.FEMALE) {
                iv_sex.loadImageFromResource(R.drawable.svg_sex_female)
            } else {
                iv_sex.loadImageFromResource(R.drawable.svg_sex_male)
            }
        }
    }

    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        btn_publish.setOnClickListener {
            // A value of -1 is the adapter's "nothing selected" state.
            if (adapter.selectPosition < 0) {
                toast("请选择一条视频")
                return@setOnClickListener
            }
            lessonModel?.run {
                // selectPosition is the holder's adapter position. It maps to the data index only
                // while the adapter has no header views.
                val item = adapter.getItem(adapter.selectPosition)
                CameraActivity.launchForPublishReviews(
                    this@ReviewsLessonActivity,
                    this,
                    item,
                    30000,
                    60000,
                    true,
                    false
                )
            }
        }
        adapter.addChildClickViewIds(R.id.image)
        // Only the image view is registered for child clicks, so the when branch below handles
        // that single id.
        adapter.setOnItemChildClickListener { _, view, position ->
            view.repeatClickLock()
            val item = adapter.getItem(position)
            when (view.id) {
                // A null video URL is passed as an empty string instead of null.
                R.id.image -> PreviewMediaActivity.launchForVideo(this, item.video.orEmpty())
            }
        }
    }

    private fun loadData() {
        lessonModel?.run {
            // A null or empty record list leaves the adapter untouched, so the grid keeps whatever
            // it showed before.
            val datas = lessonModel?.records
            if (!datas.isNullOrEmpty()) {
                adapter.setList(datas)
            }
        }
    }

    /**
     * Repeats the selection check, because the selection may have been cleared while the camera
     * screen was open.
     */
    private fun publishWork(teacherVideoPath: String) {
        if (adapter.selectPosition < 0) {
            toast("请选择一条视频")
            return
        }
        lessonModel?.run {
            val item = adapter.getItem(adapter.selectPosition)
            PublishMomentActivity.launchForPublishReviews(
                this@ReviewsLessonActivity,
                this,
                item,
                teacherVideoPath
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK) {
            when (requestCode) {
                // Only a non-empty path string under the result_extra_path key leads to
                // publishing. A missing path or an empty string is ignored.
                REQUEST_CODE_CAMERA ->
                    data?.getStringExtra("result_extra_path")?.run {
                        if (isNotEmpty()) publishWork(this)
                    }
            }
        }
    }

    /**
     * Delivered on the main thread, so calling finish() here is allowed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_publish_work_success" -> finish()
        }
    }

    inner class VideoAdapter : BaseQuickAdapter<NetMediaModel, BaseViewHolder>(R.layout.item_reviews_video) {
        /**
         * Starts at -1, meaning no selection. The observer only runs on a real change, so the
         * button's enabled state follows the selection from the first change onward.
         */
        var selectPosition: Int by Delegates.observable(-1) { _, oldValue, newValue ->
            if (oldValue != newValue) {
                btn_publish.isEnabled = newValue >= 0
            }
        }

        override fun convert(holder: BaseViewHolder, item: NetMediaModel) {
            // The label counts from 1 after removing header rows. For example, position 0 with no
            // headers shows 视频1.
            holder.getView<TextView>(R.id.tv_name).text = "视频${holder.adapterPosition - headerLayoutCount + 1}"
            val imageView = holder.getView<ImageView>(R.id.image)
            imageView.loadImage(item.image)
            val radioView = holder.getView<ImageView>(R.id.iv_radio)
            if (holder.adapterPosition == selectPosition) {
                radioView.loadImageFromResource(R.drawable.svg_radio_selected)
            } else {
                radioView.loadImageFromResource(R.drawable.svg_radio_select)
            }
            radioView.setOnClickListener {
                // Tapping the radio of the selected row clears the selection to -1. Tapping any
                // other row moves the selection there.
                selectPosition = if (selectPosition == holder.adapterPosition) {
                    -1
                } else holder.adapterPosition
                // A full refresh redraws every row, so the previously selected row's radio goes
                // back to the unselected icon.
                notifyDataSetChanged()
            }
        }
    }

}
