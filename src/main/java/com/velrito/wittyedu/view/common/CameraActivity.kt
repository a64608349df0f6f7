/*
 * Records a clip within set time bounds and routes the result by launch type. The launch helpers
 * put the type, bounds, lens and cover choice into the intent; onCreate reads them back, falling
 * back to moment settings, and starts the camera only once both permissions are granted. The
 * preview surface callbacks and the record button drive BeautyRecorder, and a coroutine ticker
 * shows the elapsed time and stops at the longest time. The recorder callbacks end the flow:
 * success returns the path or opens the publish screen, and failure resets the button and stays.
 */
package com.velrito.wittyedu.view.common

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.velrito.recorder.BeautyRecorder
import com.velrito.recorder.RecorderCallback
import com.velrito.recorder.defaultFilterFactory
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.getTempDir
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.tempPathForName
import com.velrito.wittyedu.common.ext.toDuration
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Records a video through the beauty recorder, between a shortest and a longest time. For a
 * lesson review the path goes back to the caller; for a moment it goes on, with a cover picture,
 * to the publish screen.
 */
class CameraActivity : BaseActivity(), SurfaceHolder.Callback, RecorderCallback {

    companion object {
        const val RESULT_EXTRA_PATH = "result_extra_path"

        private const val REQUEST_CODE_PUBLISH_REVIEWS = 100

        private const val EXTRA_TYPE = "extra_type"
        private const val EXTRA_MIN_DURATION = "extra_min_duration"
        private const val EXTRA_MAX_DURATION = "extra_max_duration"
        private const val EXTRA_FRONT_CAMERA = "extra_front_camera"
        private const val EXTRA_KEEP_COVER = "extra_keep_cover"

        /**
         * Bounds in milliseconds for moments, also the fallback when an intent carries no bounds.
         */
        private const val MOMENT_MIN_DURATION = 3000
        private const val MOMENT_MAX_DURATION = 60000

        /**
         * Records the teacher's review of [studentMedia] in [lessonModel] for [minDuration] to
         * [maxDuration] ms and returns its path in [RESULT_EXTRA_PATH] (request code 100); the
         * caller publishes it with the two models it holds.
         */
        fun launchForPublishReviews(
            activity: Activity,
            lessonModel: LessonModel,
            studentMedia: NetMediaModel,
            minDuration: Int,
            maxDuration: Int,
            frontCamera: Boolean,
            keepCover: Boolean
        ) {
            val intent = Intent(activity, CameraActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_REVIEWS)
            intent.putExtra(EXTRA_MIN_DURATION, minDuration)
            intent.putExtra(EXTRA_MAX_DURATION, maxDuration)
            intent.putExtra(EXTRA_FRONT_CAMERA, frontCamera)
            intent.putExtra(EXTRA_KEEP_COVER, keepCover)
            activity.startActivityForResult(intent, REQUEST_CODE_PUBLISH_REVIEWS)
        }

        fun launchForPublishMoment(context: Context) {
            val intent = Intent(context, CameraActivity::class.java)
            intent.putExtra(EXTRA_TYPE, Type.PUBLISH_MOMENT)
            intent.putExtra(EXTRA_MIN_DURATION, MOMENT_MIN_DURATION)
            intent.putExtra(EXTRA_MAX_DURATION, MOMENT_MAX_DURATION)
            intent.putExtra(EXTRA_FRONT_CAMERA, true)
            intent.putExtra(EXTRA_KEEP_COVER, true)
            context.startActivity(intent)
        }
    }

    enum class Type { PUBLISH_REVIEWS, PUBLISH_MOMENT }

    /**
     * These defaults match a moment launch, so an intent missing extras behaves like
     * launchForPublishMoment.
     */
    private var type = Type.PUBLISH_MOMENT
    private var minDuration = MOMENT_MIN_DURATION
    private var maxDuration = MOMENT_MAX_DURATION
    private var lensFacing = CameraSelector.LENS_FACING_FRONT
    private var keepCover = true

    /**
     * Set for each take in startRecord and read in onRecordSuccess to hand the cover to the
     * publish screen.
     */
    private var coverPath: String? = null
    private var recordStart = 0L
    private var ticker: Job? = null

    private val recorder by lazy {
        BeautyRecorder(this, this, defaultFilterFactory, 0.4f, getTempDir(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera)
        fullscreen(false)
        // A missing or unexpected type extra falls back to a moment.
        type = intent.getSerializableExtra(EXTRA_TYPE) as? Type ?: Type.PUBLISH_MOMENT
        minDuration = intent.getIntExtra(EXTRA_MIN_DURATION, MOMENT_MIN_DURATION)
        maxDuration = intent.getIntExtra(EXTRA_MAX_DURATION, MOMENT_MAX_DURATION)
        // Only an explicit false switches to the back lens; a missing extra keeps the front one.
        if (!intent.getBooleanExtra(EXTRA_FRONT_CAMERA, true)) lensFacing = CameraSelector.LENS_FACING_BACK
        keepCover = intent.getBooleanExtra(EXTRA_KEEP_COVER, true)
        initView()
        initListener()

        // A refused permission closes the screen.
        requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)) { granted, _ ->
            if (granted) {
                // Camera set-up runs only here, after the grant, so the recorder is not bound
                // without permission.
                startCamera()
            } else {
                toast("请授权权限")
                finish()
            }
        }
    }

    private fun initView() {
        findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        // Shows zero elapsed time against the longest time, before any recording starts.
        findViewById<TextView>(R.id.tv_time).text = "${0L.toDuration()} / ${maxDuration.toLong().toDuration()}"
        // Whole seconds by integer division: bounds of 3000 to 60000 ms show 3~60.
        findViewById<TextView>(R.id.tv_tips).text = "录制时长${minDuration / 1000}~${maxDuration / 1000}秒"
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        findViewById<SurfaceView>(R.id.previewView).holder.addCallback(this)
        // One button does everything: it starts when idle, refuses to stop before the shortest
        // time and otherwise stops.
        findViewById<WittyButton>(R.id.btn_record).setOnClickListener {
            when {
                !recorder.isRecording -> startRecord()
                // With a 3000 ms minimum, a tap 2500 ms in only shows the toast, and recording
                // goes on.
                SystemClock.elapsedRealtime() - recordStart < minDuration ->
                    toast("录制时长不能少于${minDuration / 1000}秒")
                else -> stopRecord()
            }
        }
    }

    /**
     * The listener runs on the main thread after the provider future completes, so future.get()
     * there returns without blocking.
     */
    private fun startCamera() {
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener(Runnable {
            val selector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            recorder.setup(selector, future.get(), 1280, 720)
        }, ContextCompat.getMainExecutor(this))
    }

    private fun startRecord() {
        // Each take gets a fresh timestamped cover path when covers are kept; otherwise
        // startRecord receives null.
        coverPath = if (keepCover) tempPathForName("cover_${System.currentTimeMillis()}.jpg") else null
        recorder.startRecord(coverPath)
        // Taken after startRecord returns, so elapsed time counts from when the recorder was told
        // to start.
        recordStart = SystemClock.elapsedRealtime()
        findViewById<WittyButton>(R.id.btn_record).text = "停止录制"
        // Shows the time recorded and stops at the longest time.
        ticker = lifecycleScope.launch {
            while (true) {
                val elapsed = SystemClock.elapsedRealtime() - recordStart
                findViewById<TextView>(R.id.tv_time).text =
                    "${elapsed.toDuration()} / ${maxDuration.toLong().toDuration()}"
                if (elapsed >= maxDuration) break
                delay(200)
            }
            stopRecord()
        }
    }

    private fun stopRecord() {
        // When called from the ticker, this cancels the ticker's own coroutine, but the rest of
        // this method still runs because nothing after it suspends.
        ticker?.cancel()
        // The loading view stays until onRecordSuccess or onRecordError dismisses it.
        showLoading()
        recorder.stopRecord()
    }

    /**
     * Shared by both result callbacks, so the button returns to its idle label and no ticker keeps
     * running.
     */
    private fun resetRecordButton() {
        ticker?.cancel()
        findViewById<WittyButton>(R.id.btn_record).text = "开始录制"
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        recorder.onSurfaceCreated(holder.surface)
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        recorder.onSurfaceChanged(holder.surface, width, height)
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        recorder.onSurfaceDestroy(holder.surface)
    }

    /**
     * A null or empty path counts as a failure: a toast, and the screen stays open for another
     * take.
     */
    override fun onRecordSuccess(path: String?) {
        dismissLoading()
        resetRecordButton()
        if (path.isNullOrEmpty()) {
            toast("录制失败")
            return
        }
        when (type) {
            // The review caller receives the path with RESULT_OK and publishes it itself.
            Type.PUBLISH_REVIEWS -> setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_EXTRA_PATH, path))
            // A moment goes on only with a cover path; without one nothing is launched, yet the
            // screen still closes below.
            Type.PUBLISH_MOMENT -> coverPath?.let { PublishMomentActivity.launchForPublishMoment(this, path, it) }
        }
        finish()
    }

    /**
     * Same outcome as an empty path: loading dismissed, button reset, toast, and the screen left
     * open.
     */
    override fun onRecordError(e: Throwable) {
        dismissLoading()
        resetRecordButton()
        toast("录制失败")
    }

    override fun onLowQuality(size: Size) {
    }

    override fun onAudioInitializeError(e: Throwable) {
    }

    /**
     * The record button is enabled only while the recorder reports the camera open.
     */
    override fun onCameraOpened() {
        findViewById<WittyButton>(R.id.btn_record).isEnabled = true
    }

    override fun onCameraClosed() {
        findViewById<WittyButton>(R.id.btn_record).isEnabled = false
    }

    override fun onCameraError(e: Throwable) {
        toast("摄像头启动失败")
        finish()
    }
}
