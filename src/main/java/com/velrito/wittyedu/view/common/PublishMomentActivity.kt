/*
 * Publishes a video in one of two modes: a review video sent against a student's media for a
 * lesson, or a moment made of a video, a cover and a text description. Callers start the screen
 * through one of the two companion launch functions, which pack the mode and its inputs into
 * intent extras and carry model objects as JSON strings. On creation the extras, or the saved
 * state that holds the same extras, are read into fields, the layout is adjusted to the mode, and
 * the publish button calls the matching send routine. On success it posts an EventBus event and
 * closes the screen; on failure it shows the reason in a toast.
 */
package com.velrito.wittyedu.view.common

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.EditText

import androidx.lifecycle.lifecycleScope

import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.isVideo
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.impl.SimpleTextWatcher
import com.velrito.wittyedu.manager.account.courseManager
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.manager.media.MediaFactory
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus

class PublishMomentActivity : BaseActivity() {

    companion object {
        /**
         * Subscribers elsewhere match on these event names, so changing a string breaks those
         * listeners.
         */
        const val EVENT_PUBLISH_WORK_SUCCESS = "event_publish_work_success"
        const val EVENT_PUBLISH_MOMENT_SUCCESS = "event_publish_moment_success"

        private val TAG = PublishMomentActivity::class.java.simpleName

        /**
         * The launch functions, onSaveInstanceState and initParams all use these keys, so the
         * intent and the saved bundle use the same key names.
         */
        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_LESSON_MODEL = "extra_lesson_model"
        private const val EXTRA_STUDENT_MEDIA = "extra_student_media"
        private const val EXTRA_REVIEWS_VIDEO_PATH = "extra_reviews_video_path"
        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_COVER_PATH = "extra_cover_path"

        /**
         * The lesson and student media are serialized with toJson so that initParams can rebuild
         * them with fromJson.
         */
        fun launchForPublishReviews(
            context: Context,
            lessonModel: LessonModel,
            studentMedia: NetMediaModel,
            reviewsVideoPath: String
        ) {
            val intent = Intent(context, PublishMomentActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_REVIEWS)
            intent.putExtra(EXTRA_LESSON_MODEL, lessonModel.toJson())
            intent.putExtra(EXTRA_STUDENT_MEDIA, studentMedia.toJson())
            intent.putExtra(EXTRA_REVIEWS_VIDEO_PATH, reviewsVideoPath)
            context.startActivity(intent)
        }

        /**
         * coverPath is shown as the preview image; when publishing, a missing cover falls back to
         * videoPath.
         */
        fun launchForPublishMoment(context: Context, videoPath: String, coverPath: String) {
            val intent = Intent(context, PublishMomentActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_MOMENT)
            intent.putExtra(EXTRA_VIDEO_PATH, videoPath)
            intent.putExtra(EXTRA_COVER_PATH, coverPath)
            context.startActivity(intent)
        }
    }

    enum class Type { PUBLISH_REVIEWS, PUBLISH_MOMENT, }

    /**
     * Review mode is the default, and initParams also falls back to it when the type extra is
     * missing or is not a Type.
     */
    private var type = Type.PUBLISH_REVIEWS
    private var lessonModel: LessonModel? = null
    private var studentMedia: NetMediaModel? = null
    private var reviewsVideoPath: String? = null
    private var videoPath: String? = null
    private var coverPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_publish_moment)
        // initParams has to run before initView and initListener, because both branch on type and
        // read the path fields.
        initParams(savedInstanceState)
        initView()
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Copies every intent extra into the saved state under the same keys, which lets
        // initParams read a restored bundle exactly as it reads the intent.
        intent.extras?.let(outState::putAll)
    }

    private fun initParams(savedInstanceState: Bundle?) {
        if (savedInstanceState != null) {
            // Restored state takes priority over the intent; the as? cast turns a missing or
            // wrongly typed value into the review default instead of throwing.
            type = (savedInstanceState.getSerializable(EXTRA_TYPE) as? Type)
                ?: Type.PUBLISH_REVIEWS
            lessonModel =
                savedInstanceState.getString(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
            studentMedia =
                savedInstanceState.getString(EXTRA_STUDENT_MEDIA)?.fromJson(NetMediaModel::class.java)
            reviewsVideoPath = savedInstanceState.getString(EXTRA_REVIEWS_VIDEO_PATH)
            videoPath = savedInstanceState.getString(EXTRA_VIDEO_PATH)
            coverPath = savedInstanceState.getString(EXTRA_COVER_PATH)
        } else {
            type = (intent?.getSerializableExtra(EXTRA_TYPE) as? Type)
                ?: Type.PUBLISH_REVIEWS
            lessonModel =
                intent?.getStringExtra(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
            studentMedia =
                intent?.getStringExtra(EXTRA_STUDENT_MEDIA)?.fromJson(NetMediaModel::class.java)
            reviewsVideoPath = intent?.getStringExtra(EXTRA_REVIEWS_VIDEO_PATH)
            videoPath = intent.getStringExtra(EXTRA_VIDEO_PATH)
            coverPath = intent.getStringExtra(EXTRA_COVER_PATH)
        }
    }

    private fun initView() {
        when (type) {
            Type.PUBLISH_REVIEWS -> {
                // Review mode hides the text input and the divider, so no description is collected
                // and the button stays enabled.
                findViewById<ShapeableImageView>(R.id.image).loadImage(reviewsVideoPath)
                findViewById<EditText>(R.id.et_content).gone()
                findViewById<View>(R.id.divider).gone()
                findViewById<WittyButton>(R.id.btn_publish).text = "发布点评"
            }
            Type.PUBLISH_MOMENT -> {
                findViewById<ShapeableImageView>(R.id.image).loadImage(coverPath)
                // The button starts disabled; the watcher below enables it only once the trimmed
                // text is non-blank, so "  " keeps it disabled while " a " enables it.
                findViewById<WittyButton>(R.id.btn_publish).isEnabled = false
                findViewById<WittyButton>(R.id.btn_publish).text = "发布作品"

                findViewById<EditText>(R.id.et_content)
                    .addTextChangedListener(object : SimpleTextWatcher() {
                        override fun afterTextChanged(s: Editable?) {
                            findViewById<WittyButton>(R.id.btn_publish).isEnabled =
                                s.toString().trim().isNotEmpty()
                        }
                    })
            }
        }
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<ShapeableImageView>(R.id.image).setOnClickListener {
            // videoPath is set only in moment mode, so in review mode tapping the preview does
            // nothing.
            videoPath?.let { PreviewMediaActivity.launchForVideo(this, it) }
        }

        findViewById<WittyButton>(R.id.btn_publish).setOnClickListener {
            when (type) {
                Type.PUBLISH_REVIEWS -> publishReviews()
                Type.PUBLISH_MOMENT -> publishMoment()
            }
        }
    }

    /** 发布点评 */
    private fun publishReviews() {
        // Returns silently when a required input is missing; only a path that isVideo rejects gets
        // a toast.
        val studentMedia = studentMedia ?: return
        val lessonModel = lessonModel ?: return
        if (reviewsVideoPath.isNullOrEmpty()) return
        if (!reviewsVideoPath!!.isVideo()) {
            toast("只能发布视频")
            return
        }
        // Each showLoading here is matched by dismissLoading at the start of the callback, which
        // runs for both success and failure.
        showLoading()
        courseManager.sendWork(
            lifecycleScope,
            studentMedia,
            MediaFactory.createForVideo(reviewsVideoPath!!),
            lessonModel
        ) { result, workModel, reason ->
            dismissLoading()
            // result is compared with true, so a null result counts as failure and shows the
            // reason or the fallback text.
            if (result == true) {
                toast("点评成功")
                // The workModel returned by the callback is attached to the event, so subscribers
                // receive the newly created work.
                EventBus.getDefault().post(Event(EVENT_PUBLISH_WORK_SUCCESS, workModel))
                finish()
            } else {
                toast(reason ?: "点评失败")
            }
        }
    }

    /** 发布作品 */
    private fun publishMoment() {
        val desc = findViewById<EditText>(R.id.et_content).text.toString().trim()
        if (desc.isEmpty()) toast("请先填写内容")
        // Returns without a message when no video path was passed in.
        if (videoPath.isNullOrEmpty()) return
        if (!videoPath!!.isVideo()) {
            toast("只能发布视频")
            return
        }
        showLoading()

        // Both media objects are built on the IO dispatcher, while the send itself is tied to the
        // activity's lifecycleScope.
        GlobalScope.launch(Dispatchers.IO) {
            val videoMedia = MediaFactory.createForVideo(videoPath!!)
            // Without a cover path, the video file itself is passed to createForImage as the cover
            // source.
            val coverMedia = MediaFactory.createForImage(coverPath ?: videoPath!!)
            // runOnUiThread moves the dialog dismissal, the toasts and finish onto the main
            // thread, whichever thread sendMoment calls back on.
            momentManager.sendMoment(lifecycleScope, videoMedia, coverMedia, desc) { moment, error -> runOnUiThread {
                dismissLoading()
                // A non-null moment means success; otherwise the error's localizedDescription is
                // shown, or a fixed message if there is no error.
                if (moment != null) {
                    toast("发布成功")
                    EventBus.getDefault().post(Event(EVENT_PUBLISH_MOMENT_SUCCESS))
                    finish()
                } else {
                    toast(error?.localizedDescription ?: "发布失败")
                }
            } }
        }
    }
}
