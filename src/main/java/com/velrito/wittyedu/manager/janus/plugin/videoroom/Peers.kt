/*
 * Holds the WebRTC plumbing that the video room's publisher and subscriber share: a one-time
 * library initialisation, a factory builder tied to an EGL context, an empty ICE server list, an
 * SDP observer adapter and the abstract peer base. Subclasses drive each SDP exchange through
 * SdpCallbacks and report its end through complete on the main thread. From the base they inherit
 * status tracking and the trickling of ICE candidates through the room's gateway handle.
 */
package com.velrito.wittyedu.manager.janus.plugin.videoroom

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.conference.RTCErrorCode
import com.velrito.wittyedu.manager.janus.Candidate
import com.velrito.wittyedu.manager.janus.JanusHandler
import com.velrito.wittyedu.manager.janus.JanusPlugin
import java.util.concurrent.Semaphore
import org.webrtc.AudioTrack
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack

/**
 * Lazy, so PeerConnectionFactory.initialize runs once per process, on the first createFactory
 * call; the held value itself is Unit.
 */
private val initialized by lazy {
    PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions())
}

/**
 * A WebRTC factory whose video codecs share the renderers' EGL context.
 */
internal fun createFactory(egl: EglBase): PeerConnectionFactory {
    // Reading the lazy value forces the one-time initialisation before any factory is built.
    initialized
    return PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(egl.eglBaseContext, true, true))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(egl.eglBaseContext))
            .createPeerConnectionFactory()
}

/**
 * No STUN or TURN server is configured for the rooms.
 */
internal fun rtcConfiguration() = PeerConnection.RTCConfiguration(listOf())

/**
 * Reports the end of a publish or subscribe on the main thread.
 */
internal fun complete(completion: (Throwable?) -> Unit, failure: String?) {
    // A null failure gives completion(null); a text becomes an IllegalStateException that carries
    // it.
    DispatchQueue.main.post { completion(failure?.let { IllegalStateException(it) }) }
}

/**
 * Adapts SdpObserver to lambdas. Each failure text is prefixed with the matching RTCErrorCode, so
 * the caller can see whether creating or setting a description failed.
 */
internal class SdpCallbacks(
        private val failed: (String) -> Unit,
        private val created: (SessionDescription) -> Unit = {},
        private val set: () -> Unit = {}
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) = created(sdp)

    override fun onSetSuccess() = set()

    override fun onCreateFailure(error: String?) = failed("${RTCErrorCode.SDP_CREATE_FAILED}: $error")

    override fun onSetFailure(error: String?) = failed("${RTCErrorCode.SDP_SET_FAILED}: $error")
}

/**
 * What the publisher and the subscriber of a feed share: the video room handle, the status, the tracks shown on
 * the renderer and muted, and the candidates trickled to the gateway.
 */
abstract class VideoRoomPeer<S>(val publisher: String, val room: JanusVideoRoom, initial: S) :
        JanusHandler, PeerConnection.Observer {

    @Volatile
    override var handleId: String? = null
    override val plugin = JanusPlugin.VIDEO_ROOM
    /**
     * Starts with no permits, so an acquire blocks until something releases one.
     */
    override var handleLocker = Semaphore(0)

    val id = publisher
    @Volatile
    var status = initial
        private set
    /**
     * Invoked on whichever thread changes the status; it is not posted to the main thread.
     */
    var statusChanged: ((S) -> Unit)? = null
    var audioEnabled = true
        private set

    protected var renderer: SurfaceViewRenderer? = null
    protected var videoTrack: VideoTrack? = null
    protected var audioTrack: AudioTrack? = null

    /**
     * Moves the video sink from the old renderer to the new one. If no track exists yet, the
     * subclass adds the renderer when it creates or receives the track.
     */
    fun setup(renderer: SurfaceViewRenderer) {
        this.renderer?.let { videoTrack?.removeSink(it) }
        this.renderer = renderer
        videoTrack?.addSink(renderer)
    }

    /**
     * Flips the flag and applies it to the current track; a track made later takes audioEnabled
     * when it is created.
     */
    fun switchMute() {
        audioEnabled = !audioEnabled
        audioTrack?.setEnabled(audioEnabled)
    }

    /**
     * Sends the current status again, for example to a listener that was set after the last
     * change.
     */
    fun refreshStatus() {
        statusChanged?.invoke(status)
    }

    protected fun setStatus(status: S) {
        // An equal status is dropped, so a repeated hangup or detached event reaches the listener
        // only once.
        if (this.status == status) return
        this.status = status
        statusChanged?.invoke(status)
    }

    override fun onIceCandidate(candidate: IceCandidate) {
        room.janus.trickle(this, Candidate(candidate))
    }

    override fun onIceGatheringChange(newState: PeerConnection.IceGatheringState) {
        // When gathering completes, a Candidate built from true is trickled, which ends this
        // handle's candidate list.
        if (newState == PeerConnection.IceGatheringState.COMPLETE) room.janus.trickle(this, Candidate(true))
    }
}
