package com.velrito.wittyedu.widget.video

import com.google.android.exoplayer2.ExoPlaybackException

/**
 * MediaPlayListener with empty bodies, so a listener overrides only the events it needs.
 */
open class MediaPlayListenerAdapter : MediaPlayListener {
    override fun onSeekProcessed() {}
    override fun onError(error: ExoPlaybackException) {}
    override fun onLoadingChanged(isLoading: Boolean) {}
    override fun onBuffering() {}
    override fun onCompletion() {}
    override fun onPrepared() {}
    override fun onIdle() {}
    override fun onRenderedFirstFrame() {}
}
