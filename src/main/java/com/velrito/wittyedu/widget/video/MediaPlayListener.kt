/*
 * Callbacks for player state: prepared, buffering, loading, seek done, first frame rendered,
 * completion, idle, and playback errors.
 */
package com.velrito.wittyedu.widget.video

import com.google.android.exoplayer2.ExoPlaybackException

/**
 * Player events as ExoBasePlayer reports them.
 */
interface MediaPlayListener {
    fun onSeekProcessed()
    fun onError(error: ExoPlaybackException)
    fun onLoadingChanged(isLoading: Boolean)
    fun onBuffering()
    fun onCompletion()
    fun onPrepared()
    fun onIdle()
    fun onRenderedFirstFrame()
}
