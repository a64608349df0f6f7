/*
 * Wraps a WittyVideoView in a fragment built by newInstance, whose arguments are read in onCreate
 * and applied in onViewCreated. onViewCreated wires the player listener, tap handling and seek
 * bar, loads the source and optionally starts playback. It then starts a self-reposting ticker
 * that refreshes the time labels. Play, pause and finished seeks all pass through here before they
 * reach the state callback, and onDestroyView stops the ticker and releases the player.
 */
package com.velrito.wittyedu.view.common.fragment

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView

import com.velrito.wittyedu.R
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.widget.video.MediaPlayListenerAdapter
import com.velrito.wittyedu.widget.video.WittyVideoView

import java.io.File
import java.util.Locale

/**
 * Plays one video (local path or URL). A tap on the picture plays or pauses it; with the
 * controller shown, a seek bar follows and moves the position. Play, pause and seek are reported
 * through the state callback with the position at that moment.
 */
class PreviewVideoFragment : BaseFragment(R.layout.fragment_preview_video) {

    private var videoPath: String? = null
    private var showController = false
    private var autoPlay = true
    private var looping = false
    /**
     * Optional; when null, state changes are not reported.
     */
    private var onStateChangeCallBack: ((operate: String, position: Long) -> Unit)? = null
    /**
     * True while the user drags the seek bar, so the ticker and showProgress leave the bar's
     * position alone.
     */
    private var trackingSeek = false
    private var videoView: WittyVideoView? = null

    /**
     * Re-posts itself every 500 ms on the video view. It stops when it is removed in onDestroyView
     * or when videoView is already null.
     */
    private val progressTicker = object : Runnable {
        override fun run() {
            val view = videoView ?: return
            if (!trackingSeek) showProgress(view.currentPosition, view.duration)
            view.postDelayed(this, 500)
        }
    }

    companion object {
        private const val EXTRA_VIDEO_PATH = "extra_video_path"
        private const val EXTRA_SHOW_CONTROLLER = "extra_show_controller"
        private const val EXTRA_AUTO_PLAY = "extra_auto_play"
        private const val EXTRA_LOOPING = "extra_looping"

        const val OPERATE_PLAY = "play"
        const val OPERATE_PAUSE = "pause"
        const val OPERATE_SEEK = "seek"

        @JvmStatic
        fun newInstance(
            videoPath: String,
            showController: Boolean,
            autoPlay: Boolean = true,
            looping: Boolean = false
        ): PreviewVideoFragment {
            return PreviewVideoFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_VIDEO_PATH, videoPath)
                    putBoolean(EXTRA_SHOW_CONTROLLER, showController)
                    putBoolean(EXTRA_AUTO_PLAY, autoPlay)
                    putBoolean(EXTRA_LOOPING, looping)
                }
            }
        }
    }

    fun setOnStateChangeCallBack(callBack: (operate: String, position: Long) -> Unit) {
        onStateChangeCallBack = callBack
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        videoPath = arguments?.getString(EXTRA_VIDEO_PATH)
        showController = arguments?.getBoolean(EXTRA_SHOW_CONTROLLER) ?: false
        // Unlike the other flags, a missing key here means autoplay is on.
        autoPlay = arguments?.getBoolean(EXTRA_AUTO_PLAY, true) ?: true
        looping = arguments?.getBoolean(EXTRA_LOOPING) ?: false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val player = view.findViewById<WittyVideoView>(R.id.video_view)
        videoView = player
        val ivPlay = view.findViewById<ImageView>(R.id.iv_play)
        val seekBar = view.findViewById<SeekBar>(R.id.seek_bar)
        view.findViewById<View>(R.id.layout_controller).visibility = if (showController) View.VISIBLE else View.GONE

        player.setListener(object : MediaPlayListenerAdapter() {
            override fun onPrepared() {
                // The bar counts in milliseconds; a negative duration clamps to 0.
                seekBar.max = player.duration.coerceAtLeast(0).toInt()
                showProgress(player.currentPosition, player.duration)
            }

            override fun onCompletion() {
                // Looping restarts from 0 without a play report; otherwise the play icon comes
                // back.
                if (looping) {
                    player.seekTo(0)
                    player.start()
                } else {
                    ivPlay.visibility = View.VISIBLE
                }
            }
        })
        player.setOnClickListener {
            // Playing pauses and paused resumes; any other state reloads the source before
            // playing.
            when {
                player.isPlaying -> pause()
                player.isPausing -> play()
                else -> {
                    prepare()
                    play()
                }
            }
        }
        // The overlay icon acts as a tap on the video.
        ivPlay.setOnClickListener { player.performClick() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // While the user drags, only the time labels follow the thumb; the player moves on
                // release.
                if (fromUser) showProgress(progress.toLong(), player.duration)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                trackingSeek = true
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                trackingSeek = false
                // The seek happens once, on release, and the callback gets the new position in
                // milliseconds.
                val position = bar?.progress ?: return
                player.seekTo(position)
                onStateChangeCallBack?.invoke(OPERATE_SEEK, position.toLong())
            }
        })

        prepare()
        // Without autoplay the source is still prepared, and the play icon waits for a tap.
        if (autoPlay) play() else ivPlay.visibility = View.VISIBLE
        player.post(progressTicker)
    }

    private fun prepare() {
        val path = videoPath ?: return
        val uri = if (path.contains("://")) Uri.parse(path) else Uri.fromFile(File(path))
        videoView?.setDataSource(uri)
    }

    private fun play() {
        val player = videoView ?: return
        player.start()
        // view is null once the fragment's view is gone, so the icon update is skipped then.
        view?.findViewById<View>(R.id.iv_play)?.visibility = View.GONE
        onStateChangeCallBack?.invoke(OPERATE_PLAY, player.currentPosition)
    }

    private fun pause() {
        val player = videoView ?: return
        player.pause()
        view?.findViewById<View>(R.id.iv_play)?.visibility = View.VISIBLE
        onStateChangeCallBack?.invoke(OPERATE_PAUSE, player.currentPosition)
    }

    private fun showProgress(position: Long, duration: Long) {
        val root = view ?: return
        root.findViewById<TextView>(R.id.tv_current).text = format(position)
        root.findViewById<TextView>(R.id.tv_total).text = format(duration)
        if (!trackingSeek) root.findViewById<SeekBar>(R.id.seek_bar).progress = position.toInt()
    }

    private fun format(ms: Long): String {
        // Negative times show as 00:00, and 125000 ms gives 125 s, shown as 02:05.
        val seconds = (ms.coerceAtLeast(0) / 1000)
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses playback and reports it only if it was playing; coming back
        // does not resume it.
        videoView?.takeIf { it.isPlaying }?.let { pause() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The ticker is removed before release so no tick reads a released player, and clearing
        // videoView makes later ticks and play or pause calls return early.
        videoView?.removeCallbacks(progressTicker)
        videoView?.release()
        videoView = null
    }
}
