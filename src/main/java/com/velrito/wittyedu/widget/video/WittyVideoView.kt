/*
 * A frame that holds a TextureView for an ExoBasePlayer and sizes that view to the video's shape.
 * The player is made lazily when a member first touches it. It then sends its video output to the
 * texture and reports size changes. A size report stores the display width and height and requests
 * layout, and onMeasure then fits the texture inside the frame. Playback calls and position
 * queries pass straight through to the player.
 */
package com.velrito.wittyedu.widget.video

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout

import com.google.android.exoplayer2.video.VideoListener

/**
 * Video surface over ExoBasePlayer: the picture is centred and scaled to fit, keeping its aspect
 * ratio. The player is made on first use and cannot be used again after release().
 */
class WittyVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val textureView = TextureView(context)
    private var videoWidth = 0
    private var videoHeight = 0

    private val player: ExoBasePlayer by lazy {
        ExoBasePlayer(context).also {
            it.player.setVideoTextureView(textureView)
            it.addVideoListener(object : VideoListener {
                override fun onVideoSizeChanged(width: Int, height: Int, unappliedRotationDegrees: Int, pixelWidthHeightRatio: Float) {
                    // The width is scaled by the pixel aspect ratio so that non-square pixels show
                    // at the right shape. For example, 640 wide with ratio 1.5 gives 960.
                    videoWidth = (width * pixelWidthHeightRatio).toInt()
                    videoHeight = height
                    requestLayout()
                }
            })
        }
    }

    val currentPosition: Long
        get() = player.getCurrentPosition()

    val duration: Long
        get() = player.getDuration()

    val isPlaying: Boolean
        get() = player.isPlaying()

    val isPausing: Boolean
        get() = player.isPausing()

    init {
        addView(textureView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
    }

    fun setListener(listener: MediaPlayListener) {
        player.listener = listener
    }

    fun setDataSource(uri: Uri) {
        player.dataSource = uri
    }

    fun start() = player.start()

    fun pause() = player.pause()

    fun stop() = player.stop()

    fun release() = player.release()

    fun seekTo(positionMs: Int) = player.seekTo(positionMs.toLong())

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Until a size is known, the texture keeps the full frame from its MATCH_PARENT params.
        if (videoWidth <= 0 || videoHeight <= 0) return
        val w = measuredWidth
        val h = measuredHeight
        var fitW = w
        // Long maths avoids Int overflow. Example: a 1080 x 600 frame with a 1080 x 1920 video
        // gives fitH 1920, which is over 600, so the branch below sets 600 high by 600 * 1080 /
        // 1920 = 337 wide.
        var fitH = (w.toLong() * videoHeight / videoWidth).toInt()
        if (fitH > h) {
            fitH = h
            fitW = (h.toLong() * videoWidth / videoHeight).toInt()
        }
        // Only the child is measured again, so the frame keeps its own size. The CENTER gravity
        // from init then centres the smaller texture at layout.
        textureView.measure(
            MeasureSpec.makeMeasureSpec(fitW, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fitH, MeasureSpec.EXACTLY)
        )
    }
}
