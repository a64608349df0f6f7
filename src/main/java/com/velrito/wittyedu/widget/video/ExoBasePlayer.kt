/*
 * Wraps one SimpleExoPlayer and forwards its player, audio and video callbacks to a single
 * MediaPlayListener. Assigning dataSource stops current playback, picks a cached OkHttp source for
 * URIs starting with "http" or a default source otherwise, and builds a progressive media source.
 * Assigning mediaSource then hands it to the player and prepares it. start, pause and stop drive
 * playWhenReady and an isPaused flag that separates a pause made through pause() from other
 * non-playing states. All instances share one on-disk cache held in the companion object.
 */
package com.velrito.wittyedu.widget.video

import android.content.Context
import android.net.Uri

import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioListener
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.video.VideoListener
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.net.OkHttpFactory

import java.io.File
import java.util.Locale

import kotlin.properties.Delegates

class ExoBasePlayer(
    val context: Context
) : Player.EventListener, AudioListener, VideoListener {

    /**
     * Built at construction; the init block below registers this object on it as player, video and
     * audio listener.
     */
    var player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()
        private set

    /**
     * reset runs before the new value is examined, so assigning null only stops playback and
     * leaves mediaSource unchanged.
     */
    var dataSource: Uri? by Delegates.observable<Uri?>(null) { _, _, newValue ->
        reset()
        if (newValue != null) {
            val factory: DataSource.Factory = if (isHttpProtocol(newValue))
                httpDataSource
            else defaultDataSource

            // Constant-bitrate seeking lets the extractor seek in streams that carry no seek index
            // by assuming a fixed bitrate.
            mediaSource = ProgressiveMediaSource.Factory(
                factory,
                DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
            ).createMediaSource(MediaItem.fromUri(newValue))
        }
    }

    /**
     * The observer fires on every assignment, so reassigning the same source prepares it again;
     * null leaves the player untouched.
     */
    var mediaSource: MediaSource? by Delegates.observable<MediaSource?>(null) { _, _, newValue ->
        if (newValue != null) {
            player.setMediaSource(newValue)
            player.prepare()
        }
    }

    var listener: MediaPlayListener? = null

    fun getCurrentPosition(): Long {
        return player.currentPosition
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    fun getVolume(): Float {
        return player.volume
    }

    fun getDuration(): Long {
        return player.duration
    }

    fun start() {
        isPaused = false
        player.playWhenReady = true
    }

    override fun onPositionDiscontinuity(reason: Int) {
        super.onPositionDiscontinuity(reason)
        // Only seek-caused discontinuities reach the listener; other reasons such as auto
        // transitions are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) listener?.onSeekProcessed()
    }

    override fun onPlayerError(error: ExoPlaybackException) {
        super.onPlayerError(error)
        listener?.onError(error)
    }

    override fun onIsLoadingChanged(isLoading: Boolean) {
        super.onIsLoadingChanged(isLoading)
        listener?.onLoadingChanged(isLoading)
    }

    /**
     * A playWhenReady change also re-announces the current state, e.g. pausing while READY calls
     * onPrepared again.
     */
    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
        super.onPlayWhenReadyChanged(playWhenReady, reason)
        notifyStateChange()
    }

    override fun onPlaybackStateChanged(state: Int) {
        super.onPlaybackStateChanged(state)
        notifyStateChange()
    }

    private fun notifyStateChange() {
        // The callback is chosen from the player's current playbackState, not from the value
        // passed to the triggering callback.
        when (player.playbackState) {
            Player.STATE_BUFFERING -> listener?.onBuffering()
            Player.STATE_ENDED -> listener?.onCompletion()
            Player.STATE_READY -> listener?.onPrepared()
            Player.STATE_IDLE -> listener?.onIdle()
            else -> listener?.onIdle()
        }
    }

    override fun onRenderedFirstFrame() {
        super.onRenderedFirstFrame()
        listener?.onRenderedFirstFrame()
    }

    private var isPaused = false

    /**
     * Ignored unless playing, so isPaused only turns true when playback was actually in progress.
     */
    fun pause() {
        if (!isPlaying()) return
        isPaused = true
        player.playWhenReady = false
    }

    fun seekTo(timeMs: Long) {
        player.seekTo(timeMs)
    }

    fun stop(resetPosition: Boolean) {
        isPaused = false
        player.stop(resetPosition)
        player.stop()
    }

    fun stop(){
        stop(true)
    }

    fun getState(): Int = player.playbackState

    fun isPausing() = isPaused

    /**
     * Also true while buffering with playWhenReady set, e.g. STATE_BUFFERING plus playWhenReady
     * gives true.
     */
    fun isPlaying(): Boolean {
        return player.playbackState != Player.STATE_ENDED &&
                player.playbackState != Player.STATE_IDLE &&
                player.playWhenReady
    }

    fun release() {
        isPaused = false
        player.release()
    }

    fun addListener(listener: Player.EventListener) {
        player.addListener(listener)
    }

    fun addVideoListener(listener: VideoListener) {
        player.addVideoListener(listener)
    }

    /**
     * Kotlin runs initializers in declaration order, so player is already built when this block
     * registers the listeners.
     */
    init {
        player.addListener(this)
        player.addVideoListener(this)
        player.addAudioListener(this)
    }

    internal fun isHttpProtocol(uri: Uri)=uri.toString().toLowerCase(Locale.getDefault()).startsWith("http")

    /**
     * Called from the dataSource observer so the previous media stops and isPaused clears before a
     * new source is attached.
     */
    internal fun reset() {
        isPaused = false
        stop()
    }

    /**
     * Lazy, so the shared cache is only opened on the first HTTP source; reads are served from the
     * cache and fall back to OkHttp on a miss.
     */
    internal val httpDataSource by lazy {
        CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(
                OkHttpDataSource.Factory(
                    OkHttpFactory.imageClient
                )
            )
    }

    /**
     * Used for every URI that does not start with "http", such as local files, with the user-agent
     * string built below.
     */
    internal val defaultDataSource by lazy {
        val userAgent = Util.getUserAgent(
            context,
            Util.getUserAgent(
                context,
                Util.getUserAgent(
                    context,
                    context.applicationContext.applicationInfo.name
                )
            )
        )
        DefaultDataSourceFactory(
            context,
            userAgent
        )
    }

    companion object {
        private const val TAG = "com.velrito.wittyedu.widget.video.ExoBasePlayer"

        /**
         * One lazy instance per process, since SimpleCache allows only one instance per folder;
         * NoOpCacheEvictor never removes entries, so the folder in the external cache dir keeps
         * growing.
         */
        val cache by lazy {
            SimpleCache(
                File(appContext.getExternalCacheDir(), "exo_media_cache"),
                NoOpCacheEvictor(),
                ExoDatabaseProvider(appContext)
            )
        }

    }

}
