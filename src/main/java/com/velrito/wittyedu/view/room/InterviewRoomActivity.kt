/*
 * Runs a two-party video call screen: one EGL context is shared by a mirrored local preview
 * renderer, a remote renderer and the room engine that feeds them. onCreate keeps the screen awake
 * and visible over the lock screen, places the local preview in the small container, and starts
 * the engine. The engine reports back through the delegate callbacks, which move the remote
 * renderer in and out of the large container as online state and streams change. onDestroy shuts
 * the engine down before releasing the renderers, and releases the shared EGL context last.
 */
package com.velrito.wittyedu.view.room

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.margin
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.room.vm.InterviewRoomEngine
import com.velrito.wittyedu.view.room.vm.InterviewRoomEngineDelegate
import com.velrito.wittyedu.widget.WittyTextView
import java.lang.ref.WeakReference
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer

class InterviewRoomActivity : BaseActivity(), InterviewRoomEngineDelegate {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, InterviewRoomActivity::class.java))
        }
    }

    /**
     * A single EGL context is created on first use and shared by both renderers and the engine, so
     * it must outlive all of them.
     */
    private val egl: EglBase by lazy { EglBase.create() }

    /**
     * The local preview is mirrored, and setZOrderMediaOverlay(true) puts its surface above the
     * remote surface so the small preview stays visible over the large one.
     */
    private val localView: SurfaceViewRenderer by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(true)
            setMirror(true)
        }
    }

    /**
     * The remote picture is not mirrored and keeps the default z-order, so it sits beneath the
     * local preview.
     */
    private val remoteView: SurfaceViewRenderer by lazy {
        SurfaceViewRenderer(this).apply {
            init(egl.eglBaseContext, null)
            setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL)
            setEnableHardwareScaler(false)
            setZOrderMediaOverlay(false)
            setMirror(false)
        }
    }

    /**
     * Built on first access, which is engine.start() in onCreate. The delegate is held weakly so
     * the engine does not keep the Activity alive. The subscriber may still be null here, which is
     * why onAddStream binds remoteView again.
     */
    private val engine: InterviewRoomEngine by lazy {
        InterviewRoomEngine(egl).also { e ->
            e.delegate = WeakReference(this)

            e.publisher.setup(localView)
            e.subscriber?.setup(remoteView)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //keep screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setShowWhenLocked(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        }

        setContentView(R.layout.activity_interview_room)
        fullscreen(true)
        findViewById<View>(R.id.top_guide).margin(top = statusBarHeight)
        findViewById<ImageView>(R.id.btn_stop).setOnClickListener {
            finish()
        }

        //Ready
        findViewById<FrameLayout>(R.id.small_renderer).addView(localView)
        engine.start()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The engine is stopped and deinitialised before the renderers and EGL context it was
        // given are released.
        engine.stop()
        engine.deinit()
        localView.release()
        remoteView.release()
        (localView.parent as? ViewGroup)?.removeAllViews()
        (remoteView.parent as? ViewGroup)?.removeAllViews()
        // Released last because both renderers were initialised with this context.
        egl.release()
    }

    override fun onJoining(engine: InterviewRoomEngine, id: String) {
    }

    override fun onPublisherJoined(engine: InterviewRoomEngine, publisher: String) {
    }

    override fun onPublisherLeave(engine: InterviewRoomEngine, publisher: String) {
    }

    override fun onObserverJoined(engine: InterviewRoomEngine, observer: String) {
    }

    override fun onObserverLeave(engine: InterviewRoomEngine, observer: String) {
    }

    override fun onOnlineChanged(engine: InterviewRoomEngine, online: Boolean, publisher: String) {
        // Rebinds the local preview when the user who came online is this device's own publisher.
        if (online && engine.publisher.userId == publisher) {
            engine.publisher.setup(localView)
        }
        // Only this device's own online state decides the layout. When offline it shows the
        // reconnect hint and drops the remote renderer; when online it hides the hint and
        // reattaches the renderer.
        if (engine.isOnline(engine.publisher.userId).not()) {
            findViewById<WittyTextView>(R.id.hint).text = "网络中断，正在尝试重连…"
            findViewById<WittyTextView>(R.id.hint).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.large_renderer).removeView(remoteView)
        } else {
            findViewById<WittyTextView>(R.id.hint).visibility = View.GONE
            // The parent check keeps addView from being called on a view that is already attached,
            // which Android rejects with IllegalStateException.
            if (remoteView.parent == null) {
                findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
            }
        }
    }

    override fun onError(engine: InterviewRoomEngine, error: Throwable) {
    }

    /**
     * A new remote stream means a subscriber can now exist, so the remote renderer is bound and
     * attached once to the large container.
     */
    override fun onAddStream(engine: InterviewRoomEngine, publisher: String) {
        engine.subscriber?.setup(remoteView)
        if (remoteView.parent == null) {
            findViewById<FrameLayout>(R.id.large_renderer).addView(remoteView)
        }
    }

    override fun onRemoteBadNetwork(engine: InterviewRoomEngine) {
        // The toast is posted to the UI thread so this callback can be invoked from any thread.
        runOnUiThread {
            toast("对方网络不佳")
        }
    }

    override fun onLocalBadNetwork(engine: InterviewRoomEngine) {
        runOnUiThread {
            toast("当前网络不佳")
        }
    }

}
