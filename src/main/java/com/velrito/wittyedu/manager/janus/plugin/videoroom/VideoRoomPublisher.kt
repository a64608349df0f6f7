/*
 * Publishes the local camera and microphone into a video room through one gateway handle.
 * startPreview builds the capturer, the sources and the tracks once and then starts capture.
 * publish attaches the handle and joins as publisher; offer then makes a fresh PeerConnection,
 * sends the local offer with configure and applies the gateway's answer. Gateway events and ICE
 * state move the status, handleReset joins again while publishing is set, and deinit releases
 * every WebRTC object, the factory included.
 */
package com.velrito.wittyedu.manager.janus.plugin.videoroom

import com.velrito.webrtc_extension.CameraXCapture
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.manager.conference.RTCClientState
import com.velrito.wittyedu.manager.conference.RTCErrorCode
import com.velrito.wittyedu.manager.conference.clientState
import com.velrito.wittyedu.manager.janus.JSEP
import com.velrito.wittyedu.manager.janus.janusId
import com.velrito.wittyedu.manager.janus.network.JanusResponse
import org.webrtc.AudioSource
import org.webrtc.CameraVideoCapturer
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoCapturer
import org.webrtc.VideoSource

/**
 * The own camera and microphone in the room: joins as the publisher with the feed id `publisher`, sends an
 * offer with configure and takes the gateway's answer. PUBLISHING comes with webrtcup; a hangup, a lost socket
 * or failed ICE make it DISCONNECTED. On a new session it joins and publishes again.
 */
class VideoRoomPublisher(publisher: String, room: JanusVideoRoom, private val egl: EglBase) :
        VideoRoomPeer<VideoRoomPublisher.Status>(publisher, room, VideoRoomPublisher.Status.NONE) {

    enum class Status { NONE, PUBLISHING, DISCONNECTED }

    /**
     * Sent as display in the join and used as the userId in slowlink reports.
     */
    var userId = ""
    var videoCapturer: VideoCapturer? = null
        private set

    /**
     * Each publisher owns its factory and disposes of it in deinit, so the instance cannot be used
     * again afterwards.
     */
    private val factory = createFactory(egl)
    private var textureHelper: SurfaceTextureHelper? = null
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null
    private var peer: PeerConnection? = null
    /**
     * Set by publish and cleared by deinit; handleReset reads it, possibly on another thread.
     */
    @Volatile
    private var publishing = false

    fun startPreview() {
        // Builds the capture objects only on the first call; a later call, for example after
        // stopPreview, just restarts capture on the existing capturer.
        if (videoCapturer == null) {
            val context = appContext
            val capturer = CameraXCapture(context)
            val helper = SurfaceTextureHelper.create("VideoRoomPublisher", egl.eglBaseContext)
            val video = factory.createVideoSource(capturer.isScreencast)
            capturer.initialize(helper, context, video.capturerObserver)
            val audio = factory.createAudioSource(MediaConstraints())
            // If setup ran first, the renderer gets frames at once; otherwise setup attaches it
            // later.
            videoTrack = factory.createVideoTrack("video_$publisher", video).also { track -> renderer?.let { track.addSink(it) } }
            // Keeps a mute chosen through switchMute before the track existed.
            audioTrack = factory.createAudioTrack("audio_$publisher", audio).also { it.setEnabled(audioEnabled) }
            videoCapturer = capturer
            textureHelper = helper
            videoSource = video
            audioSource = audio
        }
        // Asks for 1280x720 at 30 fps.
        videoCapturer?.startCapture(1280, 720, 30)
    }

    fun stopPreview() {
        videoCapturer?.stopCapture()
    }

    fun publish(completion: (Throwable?) -> Unit) {
        // Set before the join, so a session reset that happens during it still triggers a rejoin.
        publishing = true
        room.janus.attach(this)
        join(completion)
    }

    fun switchCamera() {
        (videoCapturer as? CameraVideoCapturer)?.switchCamera(null)
    }

    fun deinit() {
        publishing = false
        peer?.dispose()
        peer = null
        videoCapturer?.dispose()
        videoSource?.dispose()
        audioSource?.dispose()
        textureHelper?.dispose()
        factory.dispose()
    }

    private fun join(completion: (Throwable?) -> Unit) {
        val body = mapOf("request" to "join", "ptype" to "publisher", "room" to room.room,
                "id" to publisher.janusId, "display" to userId)
        room.janus.send(this, body) { response ->
            val data = response.plugindata?.data
            // Only a videoroom "joined" reply goes on; anything else ends with the response's
            // failure text or "join failed".
            if (data?.get("videoroom")?.asString != "joined") {
                complete(completion, response.failure ?: "join failed")
                return@send
            }
            // Kept on the room so that subscribers can send it with their joins.
            room.privateId = data.get("private_id")?.asLong
            // The joined reply lists the publishers already in the room, so the room learns about
            // them here.
            room.handleEvent(data)
            offer(completion)
        }
    }

    private fun offer(completion: (Throwable?) -> Unit) {
        // Drops any earlier connection, so a rejoin after a reset negotiates from scratch.
        peer?.dispose()
        val pc = factory.createPeerConnection(rtcConfiguration(), this)
        if (pc == null) {
            complete(completion, RTCErrorCode.VIDEO_CREATE_FAILED.name)
            return
        }
        peer = pc
        // Both tracks are tagged with the stream id publisher.
        audioTrack?.let { pc.addTrack(it, listOf(publisher)) }
        videoTrack?.let { pc.addTrack(it, listOf(publisher)) }
        // A failure at any SDP step ends the completion with its text and stops the chain.
        val failed: (String) -> Unit = { complete(completion, it) }
        // The chain runs createOffer, then setLocalDescription, then configure carrying the offer
        // as JSEP, then setRemoteDescription with the answer; only that last success gives
        // complete(null).
        pc.createOffer(SdpCallbacks(failed, created = { offer ->
            pc.setLocalDescription(SdpCallbacks(failed, set = {
                val body = mapOf("request" to "configure", "audio" to true, "video" to true)
                room.janus.send(this, body, JSEP(JSEP.Type.OFFER, offer.description)) { response ->
                    val answer = response.jsep
                    // Success needs configured "ok" and an answer JSEP; with either missing, the
                    // answer is never applied.
                    if (response.plugindata?.data?.get("configured")?.asString != "ok" || answer == null) {
                        complete(completion, response.failure ?: "configure failed")
                        return@send
                    }
                    pc.setRemoteDescription(SdpCallbacks(failed, set = { complete(completion, null) }),
                            SessionDescription(answer.type.sdpType(), answer.sdp))
                }
            }), offer)
        }), MediaConstraints())
    }

    /**
     * webrtcup marks media flowing; hangup and detached mark it lost. Detached also empties the
     * room's list, since the own handle carried the room's events.
     */
    override fun handleEvent(response: JanusResponse) {
        when (response.janus) {
            "webrtcup" -> setStatus(Status.PUBLISHING)
            "hangup" -> setStatus(Status.DISCONNECTED)
            "detached" -> {
                setStatus(Status.DISCONNECTED)
                room.reset()
            }
            "slowlink" -> room.badNetwork(VideoRoomParticipant(id, userId))
            "event" -> response.plugindata?.data?.let { room.handleEvent(it) }
        }
    }

    override fun handleReset() {
        // The rejoin passes an empty completion, so its outcome shows only through status changes
        // and room events.
        if (publishing) join {}
    }

    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {
        // Only states that clientState maps to FAILED change the status; all other ICE states are
        // ignored.
        if (newState.clientState == RTCClientState.FAILED) setStatus(Status.DISCONNECTED)
    }

    /**
     * This peer only sends media, so a remote stream is not used.
     */
    override fun onAddStream(stream: MediaStream) {}
}
