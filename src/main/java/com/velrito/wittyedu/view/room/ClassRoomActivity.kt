/*
 * Runs the live class room screen for the local user. It builds two WebRTC renderers on one shared
 * EGL context and hands them to a ClassRoomEngine, which publishes the local camera and shows the
 * remote stream. Button clicks go to ClassRoomVM calls, and their success callbacks update the
 * layout and send numeric actions through engine.synchronizer. Engine callbacks about publishers
 * and observers update the hint, the observer strip and the offline covers, while a Timer
 * refreshes the class clock. Courseware images and videos open in a back-stacked fragment, and
 * refreshRenderer then moves the renderers into the courseware layout.
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.content.Intent
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.inflate
import com.velrito.wittyedu.common.ext.loadImageForAvatar
import com.velrito.wittyedu.common.ext.getTrueTime
import com.velrito.wittyedu.common.ext.margin
import com.velrito.wittyedu.manager.media.IDMediaModel
import com.velrito.wittyedu.manager.room.ClassRoomReporter
import com.velrito.wittyedu.manager.room.RoomSyncPackage
import com.velrito.wittyedu.model.course.getLocalWareMedias
import com.velrito.wittyedu.net.http.response.MemberResultModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseAdapter
import com.velrito.wittyedu.view.common.fragment.PreviewPictureFragment
import com.velrito.wittyedu.view.common.fragment.PreviewVideoFragment
import com.velrito.wittyedu.view.dialog.Beauty2Picker
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.room.vm.ClassRoomEngine
import com.velrito.wittyedu.view.room.vm.ClassRoomEngineDelegate
import com.velrito.wittyedu.view.room.vm.ClassRoomVM
import com.velrito.wittyedu.view.room.vm.JoinStatus
import com.velrito.wittyedu.view.room.vm.RoomHelper
import com.velrito.wittyedu.widget.WittyLayout
import com.velrito.wittyedu.widget.WittyTextView

import java.lang.ref.WeakReference
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

/**
 * Serves as the click listener for every button, including those in the tools popup. It is also
 * the engine's delegate, but the engine only holds a WeakReference to it, so that link does not
 * keep the activity alive.
 */
class ClassRoomActivity : BaseActivity(), View.OnClickListener, ClassRoomEngineDelegate {

    companion object {

        /**
         * Minimum gap in milliseconds between two throttled toggles. Pause and record share
         * lastOperateTime, so a record press one second after an accepted pause press is also
         * rejected.
         */
        private const val MIN_OPERATE_INTERVAL = 3000L

        /**
         * Passes no extras, because all state comes from RoomHelper.INSTANCE.classRoomVM. That
         * value must be set before launch, or the !! in roomVM's initializer throws while the
         * activity is being constructed.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, ClassRoomActivity::class.java))
        }

    }

    /**
     * Time of the last accepted throttled click, taken from getTrueTime. It starts at 0, so the
     * first press passes unless getTrueTime returns less than 3000.
     */
    private var lastOperateTime = 0L
    /**
     * True while the remote stream sits in the small window. Only exchangeRenderer flips it, and
     * refreshRenderer and checkCoverDisplay read it to place views and covers.
     */
    private var exchanged = false

    /**
     * Built on the first tap of the filter or beauty button in the tools popup.
     */
    private val beautyPicker: Beauty2Picker by lazy {
        BeautyPickerFactory(this)()
    }

    /**
     * Single EGL context shared by both renderers and the engine. It has to outlive all of them,
     * so onDestroy releases it after the engine and both renderers.
     */
    private val egl: EglBase by lazy {
        EglBase.create()
    }

    /**
     * Local renderer, marked as a media overlay because it starts in the small window above the
     * large remote surface.
     */
    private val localView: SurfaceViewRenderer by lazy {
        SurfaceViewRenderer(this).also {
            it.init(egl.eglBaseContext, null)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            it.setEnableHardwareScaler(false)
            it.setZOrderMediaOverlay(true)
        }
    }

    /**
     * Remote renderer, drawn below overlays because it starts in the large window.
     */
    private val remoteView: SurfaceViewRenderer by lazy {
        SurfaceViewRenderer(this).also {
            it.init(egl.eglBaseContext, null)
            it.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            it.setEnableHardwareScaler(false)
            it.setZOrderMediaOverlay(false)
        }
    }

    /**
     * Creating the engine binds the local renderer to the publisher and the remote renderer to the
     * subscriber. Its first access in onCreate therefore also creates both renderers and the EGL
     * context.
     */
    internal val engine: ClassRoomEngine by lazy {
        ClassRoomEngine(roomVM.lesson, egl).also {
            it.delegate = WeakReference(this)
            it.publisher.setup(localView)
            it.subscriber.setup(remoteView)
        }
    }

    /**
     * Receives each status change of the local publisher from onPublisherStatusChanged.
     */
    internal val reporter: ClassRoomReporter by lazy {
        ClassRoomReporter(roomVM.lesson, 1)
    }

    /**
     * One reused custom toast. showToast rewrites the message TextView inside its view before each
     * show instead of creating a new toast.
     */
    private val toast: Toast by lazy {
        Toast(this).also {
            it.view = LayoutInflater.from(this).inflate(R.layout.toast, null)
            it.setGravity(Gravity.FILL, 0, 0)
            it.duration = Toast.LENGTH_SHORT
        }
    }

    /**
     * Holds the two half-second UI tasks. It is cancelled and cleared in onDestroy.
     */
    private var timer: Timer? = null


    /**
     * When true, closeMediaWare and hideHint keep the start button hidden, and the tools popup
     * hides the student mic toggle.
     */
    private val isInterview: Boolean by lazy {
        roomVM.lesson.type == "interview"
    }

    /**
     * Read eagerly during construction, so a null value in the helper crashes the activity before
     * onCreate runs.
     */
    internal val roomVM: ClassRoomVM = RoomHelper.INSTANCE.classRoomVM!!


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setShowWhenLocked exists from API 27. Older releases get the same effect through the
        // window flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        setContentView(R.layout.activity_class_room)
        fullscreen(true)
        // Pushes the top guide down by the status bar height so the top controls sit below it.
        findViewById<View>(R.id.top_guide).margin(top = statusBarHeight)
        findViewById<WittyTextView>(R.id.btn_start).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_stop).setOnClickListener(this)
        findViewById<WittyTextView>(R.id.btn_close).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_pause).setOnClickListener(this)
        findViewById<WittyTextView>(R.id.btn_tools).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_record).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_video).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_image).setOnClickListener(this)
        findViewById<TextView>(R.id.btn_text).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.small_renderer).setOnClickListener(this)
        // With itemAnimator set to null, observer adds and removes redraw the list without change
        // animations.
        findViewById<RecyclerView>(R.id.observer_list).also {
            it.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
            it.itemAnimator = null
            it.adapter = observerAdapter
        }
        // The adapter is still empty here, so the count starts at 0.
        findViewById<TextView>(R.id.observer_count).text = "${observerAdapter.itemCount}人"
        // The initial placement, remote large and local small, matches exchanged = false.
        findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
        findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
        // engine is first accessed here, which creates it and binds both renderers before start.
        // The three refresh calls that follow push the current publisher, subscriber and speaker
        // state out through the engine.
        engine.start()
        engine.publisher.refreshStatus()
        engine.subscriber.refreshStatus()
        engine.subscriber.refreshSpeaker()

        // 定时器
        timer = Timer()
        // Timer tasks run on a background thread, so each tick hops to the UI thread before
        // touching the clock view.
        timer?.schedule(object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    // 计时器
                    findViewById<WittyTextView>(R.id.room_timer).text = roomVM.classTimeStr()
                }
            }
        }, 0L, 500L)
        // Second task on the same Timer with the same 0 ms delay and 500 ms period. It is given
        // the activity itself.
        timer?.schedule(RoomTimerTask(this), 0L, 500L)

        // Registered last, so onEventBus can only fire after the views and engine exist. It is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(false)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        // Keep this order: stop and deinit the engine, then release both renderers, and only then
        // release the EGL context they were initialised with.
        engine.stop()
        engine.deinit()
        localView.release()
        remoteView.release()
        // Detaches each renderer from whatever frame holds it. removeAllViews also clears any
        // other children of that frame.
        localView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        remoteView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        egl.release()
        // Posts the refresh event to other subscribers before this activity unregisters itself.
        EventBus.getDefault().post(Event("event_refresh_waiting"))
        EventBus.getDefault().unregister(this)
        timer?.cancel()
        timer = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_start -> start()
            R.id.btn_stop -> leave()
            R.id.btn_close -> closeMediaWare()
            R.id.btn_pause -> {
                // Worked example: a press at 10 000 after one accepted at 8 500 gives a gap of 1
                // 500, which is under 3 000. Only the toast shows, and lastOperateTime stays at 8
                // 500.
                val time = Date().getTrueTime()
                if (time - lastOperateTime < MIN_OPERATE_INTERVAL) {
                    showToast("操作太频繁啦~")
                    return
                }
                lastOperateTime = time

                // The direction comes from roomVM.isPaused, not from the button icon.
                if (roomVM.isPaused) resume() else pause()
            }
            R.id.btn_record -> {
                val time = Date().getTrueTime()
                if (time - lastOperateTime < MIN_OPERATE_INTERVAL) {
                    showToast("操作太频繁啦~")
                    return
                }
                lastOperateTime = time

                // The direction comes from roomVM.isRecording. Starting waits for a callback, but
                // stopping updates the UI at once.
                if (roomVM.isRecording) stopRecording() else startRecording()
            }
            // btn_switch, btn_filter, btn_beauty and the three toggles below belong to the tools
            // popup, which shares this listener.
            R.id.btn_switch -> engine.publisher.switchCamera()
            R.id.btn_filter, R.id.btn_beauty -> beautyPicker.show()

            R.id.small_renderer -> exchangeRenderer()
            R.id.btn_image -> {
                // Only local courseware of type 1 is offered in the image picker. An empty result
                // shows a toast instead of an empty picker.
                val mediaList = roomVM.lesson.getLocalWareMedias()
                        .filter { it.type == 1 }
                if (mediaList.isNotEmpty()) {
                    imagePicker.setData(mediaList).show()
                } else {
                    showToast("没有图片课件")
                }
            }
            R.id.btn_video -> {
                val mediaList = roomVM.lesson.getLocalWareMedias()
                        .filter { it.type == 3 }
                if (mediaList.isNotEmpty()) {
                    videoPicker.setData(mediaList).show()
                } else {
                    showToast("没有视频课件")
                }
            }
            R.id.btn_text -> {
                // getAllWare can yield null, and isNullOrEmpty covers both a null and an empty
                // list.
                val textList = roomVM.lesson.getAllWare()?.texts
                if (textList.isNullOrEmpty()) {
                    showToast("没有文本课件")
                } else {
                    textPicker.setData(textList).show()
                }
            }

            R.id.btn_tools -> {
                // Each selected state is the inverse of the matching engine flag. They are set
                // just before showing, so the popup reflects the engine's current state.
                popupView.findViewById<TextView>(R.id.btn_earpiece).isSelected = !engine.subscriber.isSpeaker
                popupView.findViewById<TextView>(R.id.btn_teacher_mic).isSelected = !engine.publisher.audioEnabled
                popupView.findViewById<TextView>(R.id.btn_student_mic).isSelected = !engine.subscriber.audioEnabled
                // Anchored under the small renderer, 16 dp lower, aligned to its end edge.
                popupWindow.showAsDropDown(findViewById<FrameLayout>(R.id.small_renderer), 0, dip(16), Gravity.END)
            }
            R.id.btn_earpiece -> {
                // Each toggle changes engine state first, then re-reads the flag to set the
                // selected state instead of inverting the view.
                engine.subscriber.switchSpeaker()
                popupView.findViewById<TextView>(R.id.btn_earpiece).isSelected = !engine.subscriber.isSpeaker
            }
            R.id.btn_teacher_mic -> {
                engine.publisher.switchMute()
                popupView.findViewById<TextView>(R.id.btn_teacher_mic).isSelected = !engine.publisher.audioEnabled
            }
            R.id.btn_student_mic -> {
                engine.subscriber.switchMute()
                popupView.findViewById<TextView>(R.id.btn_student_mic).isSelected = !engine.subscriber.audioEnabled
            }
        }
    }

    /**
     * Asks roomVM to start the class. On success, a non-zero roomStartTime is sent as action 7
     * with 0, and the start button gives way to pause and record. If roomStartTime is still 0, the
     * success callback changes nothing. Failures arrive as a message string shown in the toast.
     */
    private fun start() {
        roomVM.start(lifecycleScope, {
            val time = roomVM.roomStartTime
            if (time != 0L) {
                engine.synchronizer.sendAction(7, 0, time.toString())
                findViewById<WittyTextView>(R.id.btn_start).visibility = View.GONE
                findViewById<ImageView>(R.id.btn_pause).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btn_record).visibility = View.VISIBLE
            }
        }, {
            showToast(it)
        })
    }

    /**
     * Before the class starts, this only finishes the activity. After the start it asks for
     * confirmation only when timeToFinish is false, and leaveCheckRecord then asks again.
     */
    private fun leave() {
        if (!roomVM.isStarted) {
            finish()
            return
        }

        // 未到下课时间时拦截下课
        if (!roomVM.timeToFinish) {
            showAlert(message = "未到下课时间，是否确认退出课堂？", confirm = {
                leaveCheckRecord()
            })
        } else {
            leaveCheckRecord()
        }
    }

    /**
     * With recordCount below 1, it warns and on confirm runs LeaveCheckRecordAction. With at least
     * one recording, it asks a plain confirmation and calls leaveInternal(true).
     */
    private fun leaveCheckRecord() {
        // 未录制视频时退出拦截
        if (roomVM.recordCount < 1) {
            showAlert(message = "本堂课未录制任何视频，是否确认下课？", confirm = {
                LeaveCheckRecordAction(this)()
            })
        } else {
            showAlert(message = "是否确认下课？", confirm = {
                leaveInternal(true)
            })
        }
    }

    /**
     * The loading indicator wraps roomVM.leave. Both the success and the failure callbacks dismiss
     * it before going on.
     */
    internal fun leaveInternal(publish: Boolean) {
        showLoading()
        roomVM.leave(lifecycleScope, {
            dismissLoading()
            LeaveInternalAction(this, publish)()
        }, {
            dismissLoading()
            showToast(it)
        })
    }

    /**
     * 开始录制
     */
    private fun startRecording() {
        // The callback gets null on success or an error message on failure. Only on success does
        // it show the record timer, relabel the button and send action 4 with 1.
        roomVM.startRecording {
            if (it != null) {
                showToast(it)
            } else {
                findViewById<WittyTextView>(R.id.record_timer).visibility = View.VISIBLE
                findViewById<TextView>(R.id.btn_record).text = "停止"
                engine.synchronizer.sendAction(4, 1)
            }
        }
    }

    /**
     * 停止录制
     */
    internal fun stopRecording() {
        // Has no callback, so the UI resets and action 4 with 3 is sent right after
        // roomVM.stopRecording. onPublisherStatusChanged also calls it whenever either side goes
        // offline.
        roomVM.stopRecording()
        findViewById<WittyTextView>(R.id.record_timer).visibility = View.GONE
        findViewById<TextView>(R.id.btn_record).text = "录制"
        engine.synchronizer.sendAction(4, 3)
    }

    /**
     * 显示录制上传结果
     */
    private fun showRecordHint() {
        // 关闭所有消息
        findViewById<WittyTextView>(R.id.record_hint).handler.removeCallbacksAndMessages(null)
        // Shows counts such as (2/3) when two of three recordings have uploaded. onEventBus
        // increments recordSuccessCount just before calling this.
        findViewById<WittyTextView>(R.id.record_hint).text = "(${roomVM.recordSuccessCount}/${roomVM.recordCount})录制视频上传成功"
        // Fades in over 300 ms and posts a fade-out 2 s later. The removeCallbacksAndMessages call
        // above cancels a pending fade-out, so each new upload restarts the 2 s window.
        findViewById<WittyTextView>(R.id.record_hint).animate().alpha(1f).setDuration(300L).let {
            findViewById<WittyTextView>(R.id.record_hint).handler.postDelayed({
                findViewById<WittyTextView>(R.id.record_hint).animate().alpha(0f).setDuration(300L)
            }, 2 * 1000L)
        }
    }

    /**
     * 暂停上课
     */
    private fun pause() {
        // The callback gets null on success or an error message. On success it shows the rest
        // overlay, fills rest_timer from pauseTimeStr at that moment, swaps in the start icon and
        // sends action 6 with 1.
        roomVM.pause {
            if (it != null) {
                showToast(it)
            } else {
                findViewById<WittyLayout>(R.id.rest_layout).visibility = View.VISIBLE
                findViewById<TextView>(R.id.rest_timer).text = roomVM.pauseTimeStr()
                findViewById<ImageView>(R.id.btn_pause).setImageResource(R.drawable.svg_room_start)
                engine.synchronizer.sendAction(6, 1)
            }
        }
    }

    /**
     * 继续上课
     */
    internal fun resume() {
        // Has no callback: the overlay and icon are restored and action 6 with 3 is sent right
        // after roomVM.resume.
        roomVM.resume()
        findViewById<WittyLayout>(R.id.rest_layout).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_pause).setImageResource(R.drawable.svg_room_pause)
        engine.synchronizer.sendAction(6, 3)
    }

    /**
     * 显示文本课件
     */
    internal fun chooseText(text: String?, action: Int) {
        // A null text sends nothing. Action 0 becomes sub-code 1 and any other value becomes 3,
        // both under action 1.
        if (text == null) {
            return
        }
        if (action == 0) {
            engine.synchronizer.sendAction(1, 1, text)
        } else {
            engine.synchronizer.sendAction(1, 3, text)
        }
    }

    /**
     * Records the media and opens it in a back-stacked video fragment. It then hides the class
     * controls, observers and clock, and sends action 3 with 1 and the media id. Playback changes
     * from the fragment are forwarded through onVideoStateChange.
     */
    internal fun chooseVideo(media: IDMediaModel) {
        wareMedia = media
        wareFragment = PreviewVideoFragment.newInstance(media.filePath, false, false, false).also {
            it.setOnStateChangeCallBack { operate, position ->
                onVideoStateChange(operate, position)
            }
        }
        showFragment(wareFragment!!)
        findViewById<WittyTextView>(R.id.btn_close).visibility = View.VISIBLE
        findViewById<WittyTextView>(R.id.btn_start).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_stop).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_pause).visibility = View.GONE
        findViewById<LinearLayout>(R.id.observer_layout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.ware_layout).visibility = View.GONE
        findViewById<WittyTextView>(R.id.room_timer).visibility = View.GONE
        // Must run after wareMedia is set, because refreshRenderer picks the layout from it. Here
        // the view in the large window moves to small_renderer2.
        refreshRenderer()
        engine.synchronizer.sendAction(3, 1, media.id)
    }

    /**
     * Does nothing once closeMediaWare has cleared wareMedia, so late callbacks from a closing
     * fragment send nothing. Otherwise it sends action 3 with 2 and the operate and position
     * values.
     */
    private fun onVideoStateChange(operate: String, position: Long) {
        if (wareMedia != null) {
            engine.synchronizer.sendAction(3, 2, wareMedia!!.id,
                    RoomSyncPackage.Desc().also { it.operate = operate; it.position = position })
        }
    }

    /**
     * The image counterpart of chooseVideo. It uses PreviewPictureFragment and sends action 2 with
     * 1 and the media id.
     */
    internal fun chooseImage(media: IDMediaModel) {
        wareMedia = media
        wareFragment = PreviewPictureFragment.newInstance(media.filePath).also {
            it.setOnStateChangeCallBack { scale, center ->
                onImageStateChange(scale, center)
            }
        }
        showFragment(wareFragment!!)
        findViewById<WittyTextView>(R.id.btn_close).visibility = View.VISIBLE
        findViewById<WittyTextView>(R.id.btn_start).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_stop).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_pause).visibility = View.GONE
        findViewById<LinearLayout>(R.id.observer_layout).visibility = View.GONE
        findViewById<ConstraintLayout>(R.id.ware_layout).visibility = View.GONE
        findViewById<WittyTextView>(R.id.room_timer).visibility = View.GONE
        refreshRenderer()
        engine.synchronizer.sendAction(2, 1, media.id)
    }

    /**
     * Sends action 2 with 2 and the scale. A null center leaves centerX and centerY null in the
     * package.
     */
    private fun onImageStateChange(scale: Float, center: PointF?) {
        if (wareMedia != null) {
            engine.synchronizer.sendAction(2, 2, wareMedia!!.id,
                    RoomSyncPackage.Desc().also { it.scale = scale; it.centerX = center?.x; it.centerY = center?.y })
        }
    }

    /**
     * Sends the close action that matches the fragment type: 2 with 3 for images, 3 with 3 for
     * videos. It then clears both courseware fields, pops the back stack once and restores the
     * controls from the current room state.
     */
    private fun closeMediaWare() {
        // 如果有显示课件就关闭
        if (wareMedia != null && wareFragment != null) {
            when (wareFragment) {
                is PreviewPictureFragment -> {
                    engine.synchronizer.sendAction(2, 3, wareMedia!!.id)
                }
                is PreviewVideoFragment -> {
                    engine.synchronizer.sendAction(3, 3, wareMedia!!.id)
                }
            }
            wareMedia = null
            wareFragment = null
        }
        // Popped even when no courseware is tracked, as long as the back stack holds an entry.
        supportFragmentManager.let {
            if (it.backStackEntryCount != 0) {
                it.popBackStack()
            }
        }
        findViewById<WittyTextView>(R.id.btn_close).visibility = View.GONE
        // Start shows only when the class has not started, the subscriber is online and the lesson
        // is not an interview. Pause, just below, shows only when the class has started and the
        // subscriber is online.
        findViewById<WittyTextView>(R.id.btn_start).visibility =
                if (!roomVM.isStarted && engine.isOnline(engine.subscriber.userId) && !isInterview) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.btn_stop).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.btn_pause).visibility =
                if (roomVM.isStarted && engine.isOnline(engine.subscriber.userId)) View.VISIBLE else View.GONE
        findViewById<LinearLayout>(R.id.observer_layout).visibility =
                if (observerAdapter.itemCount > 0) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.ware_layout).visibility = View.VISIBLE
        findViewById<WittyTextView>(R.id.room_timer).visibility = if (roomVM.isStarted) View.VISIBLE else View.GONE
        // Runs with wareMedia already null, so the renderers go back to the large and small
        // windows and small_renderer2 is hidden.
        refreshRenderer()
    }

    /**
     * Using replace together with addToBackStack lets closeMediaWare remove the fragment with
     * popBackStack.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction().also {
            it.replace(R.id.ware_container, fragment)
            it.addToBackStack(null)
            it.commit()
        }
    }

    /**
     * The dialog's buttons run the given lambdas. When cancel is null, the cancel button invokes
     * nothing here.
     */
    internal fun showAlert(title: String = "提示", message: String, confirm: () -> Unit, cancel: (() -> Unit)? = null) {
        CustomDialog(this)
                .setTitle(title)
                .setMessage(message)
                .setConfirmListener("确定") {
                    confirm()
                }
                .setCancelListener("取消") {
                    cancel?.invoke()
                }
                .show()
    }

    /**
     * Touches views, so it must run on the main thread. The network and observer callbacks wrap it
     * in runOnUiThread.
     */
    internal fun showToast(content: String) {
        toast.view.findViewById<TextView>(R.id.message).text = content
        toast.show()
    }

    /**
     * Shows a status hint and hides start, pause and record. hideHint restores those buttons from
     * roomVM state.
     */
    private fun showHint(content: String) {
        findViewById<WittyTextView>(R.id.hint).also {
            it.text = content
            it.visibility = View.VISIBLE
        }
        findViewById<WittyTextView>(R.id.btn_start).visibility = View.GONE
        findViewById<ImageView>(R.id.btn_pause).visibility = View.GONE
        findViewById<TextView>(R.id.btn_record).visibility = View.GONE

    }

    /**
     * Before the start, the start button shows (except for interviews). After the start, pause and
     * record show instead.
     */
    private fun hideHint() {
        findViewById<WittyTextView>(R.id.hint).visibility = View.GONE
        findViewById<WittyTextView>(R.id.btn_start).visibility =
                if (!roomVM.isStarted && !isInterview) View.VISIBLE else View.GONE
        findViewById<ImageView>(R.id.btn_pause).visibility = if (roomVM.isStarted) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.btn_record).visibility = if (roomVM.isStarted) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds the layout for the current exchanged and wareMedia values without flipping
     * exchanged. Both renderers are detached first, because Android refuses to add a view that
     * already has a parent. The small-window renderer is always an overlay. The other one goes to
     * large_renderer below overlays when there is no courseware, or to small_renderer2 as an
     * overlay while courseware is shown.
     */
    private fun refreshRenderer() {
        remoteView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        localView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        if (exchanged) {
            // 远程放入小窗
            remoteView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(remoteView)
            // 没课件为本地为主视图
            if (wareMedia == null) {
                localView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(localView)
            }
            // 有课件为全局大屏
            else {
                localView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(localView)
            }
        } else {
            // 本地放入小窗
            localView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
            // 没课件为远程为主视图
            if (wareMedia == null) {
                remoteView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
            }
            // 有课件为全局大屏
            else {
                remoteView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(remoteView)
            }
        }
        // small_renderer2 is visible only while courseware is open.
        findViewById<FrameLayout>(R.id.small_renderer2).visibility = if (wareMedia == null) View.GONE else View.VISIBLE
        checkCoverDisplay()
    }

    /**
     * Uses the same placement rules as refreshRenderer, but for the opposite exchanged value,
     * which it then stores. Example: with exchanged false and no courseware, the remote view moves
     * to the small window, the local view moves to the large one, and exchanged becomes true.
     */
    private fun exchangeRenderer() {
        remoteView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        localView.parent.let {
            if (it is ViewGroup) {
                it.removeAllViews()
            }
        }
        if (exchanged) {
            // 本地放入小窗
            localView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
            // 没课件为远程为主视图
            if (wareMedia == null) {
                remoteView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
            }
            // 有课件为全局大屏
            else {
                remoteView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(remoteView)
            }
            exchanged = false
        } else {
            // 远程放入小窗
            remoteView.setZOrderMediaOverlay(true)
            findViewById<FrameLayout>(R.id.small_renderer).addView(remoteView)
            // 没课件为本地为主视图
            if (wareMedia == null) {
                localView.setZOrderMediaOverlay(false)
                findViewById<FrameLayout>(R.id.large_renderer).addView(localView)
            }
            // 有课件为全局大屏
            else {
                localView.setZOrderMediaOverlay(true)
                findViewById<FrameLayout>(R.id.small_renderer2).addView(localView)
            }
            exchanged = true
        }
        findViewById<FrameLayout>(R.id.small_renderer2).visibility = if (wareMedia == null) View.GONE else View.VISIBLE
        checkCoverDisplay()
    }

    /**
     * A cover shows only over the window that holds the remote stream, and only while the
     * subscriber is offline. small_renderer holds that stream when exchanged is true;
     * small_renderer2 holds it when courseware is open and exchanged is false. With no courseware
     * and exchanged false, the remote view is in the large window, and no cover is shown.
     */
    private fun checkCoverDisplay() {
        // 当没有连接时，显示提示封面
        val online = engine.isOnline(engine.subscriber.userId)
        findViewById<View>(R.id.small_renderer_cover).visibility = if (exchanged && !online) View.VISIBLE else View.GONE
        findViewById<View>(R.id.small_renderer2_cover).visibility =
                if (wareMedia == null || exchanged || online) View.GONE else View.VISIBLE
    }

    /**
     * Each picker is built on the first tap of its button, and its factory is given the activity.
     */
    private val imagePicker: RoomImagePicker by lazy {
        ImagePickerFactory(this)()
    }

    private val videoPicker: RoomVideoPicker by lazy {
        VideoPickerFactory(this)()
    }

    private val textPicker: RoomTextPicker by lazy {
        TextPickerFactory(this)()
    }

    /**
     * Both fields are non-null while an image or video is shown and are cleared together in
     * closeMediaWare. refreshRenderer and checkCoverDisplay use wareMedia alone to choose the
     * layout.
     */
    private var wareMedia: IDMediaModel? = null
    private var wareFragment: Fragment? = null

    /**
     * Inflated once on first use. The tool buttons share onClick, and the student mic toggle is
     * hidden for interview lessons.
     */
    private val popupView: View by lazy {
        View.inflate(this, R.layout.popup_room_tools, null).also {
            it.findViewById<TextView>(R.id.btn_switch).setOnClickListener(this)
            it.findViewById<TextView>(R.id.btn_filter).setOnClickListener(this)
            it.findViewById<TextView>(R.id.btn_beauty).setOnClickListener(this)
            it.findViewById<TextView>(R.id.btn_earpiece).setOnClickListener(this)
            it.findViewById<TextView>(R.id.btn_teacher_mic).setOnClickListener(this)
            it.findViewById<TextView>(R.id.btn_student_mic).apply {
                visibility = if (isInterview) View.GONE else View.VISIBLE
            }.setOnClickListener(this)
        }
    }

    private val popupWindow: PopupWindow by lazy {
        // The height fills the gap between the small renderer's bottom and the courseware bar's
        // top, minus 32 dp. It is computed once, on first access from the btn_tools click.
        val height = findViewById<ConstraintLayout>(R.id.ware_layout).top - findViewById<FrameLayout>(R.id.small_renderer).bottom - dip(32)
        // The popup is focusable and accepts outside touches, so a tap outside closes it.
        // ColorDrawable with no arguments gives it a transparent background.
        PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, height).also { it.setBackgroundDrawable(ColorDrawable()) }.also {
            it.isFocusable = true
            it.isOutsideTouchable = true
        }
    }

    /**
     * Holds only members found in roomVM.members when their join callback arrives.
     */
    private val observerAdapter = ObserverAdapter()

    /**
     * Back presses are ignored, so the only way out is btn_stop and its confirmations.
     */
    override fun onBackPressed() {
        // 禁止返回
    }

    override fun onJoining(engine: ClassRoomEngine, id: String) {

    }

    override fun onPublisherJoined(engine: ClassRoomEngine, publisher: String) {

    }

    override fun onAddStream(engine: ClassRoomEngine, publisher: String) {

    }

    override fun onPublisherLeave(engine: ClassRoomEngine, publisher: String) {

    }

    /**
     * View updates go through runOnUiThread. An observer id not found in roomVM.members changes
     * nothing, and the count stays the same.
     */
    override fun onObserverJoined(engine: ClassRoomEngine, observer: String) {
        runOnUiThread {
            roomVM.members.find { it.user == observer }?.let {
                observerAdapter.add(it)
                findViewById<TextView>(R.id.observer_count).text = "${observerAdapter.itemCount}人"
                findViewById<LinearLayout>(R.id.observer_layout).visibility = View.VISIBLE
            }
        }
    }

    /**
     * The observer strip hides when the count drops to 0.
     */
    override fun onObserverLeave(engine: ClassRoomEngine, observer: String) {
        runOnUiThread {
            roomVM.members.find { it.user == observer }?.let {
                observerAdapter.remove(it)
                findViewById<TextView>(R.id.observer_count).text = "${observerAdapter.itemCount}人"
                findViewById<LinearLayout>(R.id.observer_layout).visibility =
                        if (observerAdapter.itemCount > 0) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * Only the local publisher's status goes to the reporter. If the local side is not ONLINE, the
     * reconnect hint shows. If it is online and the subscriber is online too, the hint clears;
     * otherwise the wait-for-student hint shows. For subscriber changes, hints update only while
     * the local side is online: NONE and OFFLINE show waiting hints, and any other status clears
     * the hint. Each hint path also calls stopRecording.
     */
    override fun onPublisherStatusChanged(engine: ClassRoomEngine, publisher: String, status: JoinStatus) {
        if (publisher == engine.publisher.userId) {
            reporter.report(status)
            if (status != JoinStatus.ONLINE) {
                showHint("网络中断，正在尝试重连…")
                stopRecording()
            } else if (engine.isOnline(engine.subscriber.userId)) {
                hideHint()
            } else {
                showHint("学生还未进入课堂，请稍等…")
                stopRecording()
            }
        } else if (publisher == engine.subscriber.userId) {
            if (engine.isOnline(engine.publisher.userId)) {
                when (status) {
                    JoinStatus.NONE -> {
                        showHint("学生还未进入课堂，请稍等…")
                        stopRecording()
                    }
                    JoinStatus.OFFLINE -> {
                        showHint("学生掉线了，请稍等…")
                        stopRecording()
                    }
                    else -> {
                        hideHint()
                    }
                }
            }
        }
        // Covers are rechecked on every status change, including ids that match neither side.
        checkCoverDisplay()
    }

    /**
     * Network warnings only show a toast. They do not change hints or recording.
     */
    override fun onRemoteBadNetwork(engine: ClassRoomEngine) {
        runOnUiThread {
            showToast("对方网络不佳")
        }
    }

    override fun onLocalBadNetwork(engine: ClassRoomEngine) {
        runOnUiThread {
            showToast("当前网络不佳")
        }
    }

    override fun onError(engine: ClassRoomEngine, error: Throwable) {
    }

    /**
     * Delivered on the main thread. The end-class event is ignored here, and a completed upload
     * increments recordSuccessCount before showing the hint.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_end_class_changed" ->
                return
            "event_room_sync_record_complete" -> {
                roomVM.recordSuccessCount++
                showRecordHint()
            }
        }
    }

    /**
     * Shows each observer's avatar and role name. Adding and removing items is handled by
     * BaseAdapter.
     */
    inner class ObserverAdapter : BaseAdapter<MemberResultModel.Member, ObserverAdapter.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(parent.inflate(R.layout.item_room_looker))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(getItem(position))
        }

        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val avatar = itemView.findViewById<ImageView>(R.id.avatar)
            private val role = itemView.findViewById<TextView>(R.id.role)

            fun bind(member: MemberResultModel.Member) {
                avatar.loadImageForAvatar(member.avatar)
                role.text = member.roleName
            }
        }
    }

}
