/*
 * Receives one remote feed of a video room through its own gateway handle and its own factory.
 * subscribe attaches, detaching first if already joined, and joins as subscriber with the room's
 * private id. answer then applies the gateway's offer, creates and sets a local answer and sends
 * start. onAddStream takes the incoming tracks and tells the room, and speaker routing goes
 * through the system AudioManager, which deinit sets back to normal mode.
 */
package com.velrito.wittyedu.manager.janus.plugin.videoroom

import android.content.Context
import android.media.AudioManager
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.conference.RTCErrorCode
import com.velrito.wittyedu.manager.janus.JSEP
import com.velrito.wittyedu.manager.janus.janusId
import com.velrito.wittyedu.manager.janus.network.JanusResponse
import org.webrtc.EglBase
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/**
 * Receives the feed `publisher` of the room: joins as its subscriber, answers the gateway's offer and starts.
 * SUBSCRIBING comes with webrtcup; a hangup or a lost socket make it DISCONNECTED. A feed that comes back is
 * subscribed again on a fresh handle. The remote audio plays through the speaker or the earpiece.
 */
class VideoRoomSubscriber(publisher: String, room: JanusVideoRoom, egl: EglBase) :
        VideoRoomPeer<VideoRoomSubscriber.Status>(publisher, room, VideoRoomSubscriber.Status.NONE) {

    enum class Status { NONE, SUBSCRIBING, DISCONNECTED }

    /**
     * Reported in slowlink and stream notices, as an empty string while null.
     */
    var userId: String? = null
    /**
     * Starts true, but takes effect only when refreshSpeaker runs.
     */
    var isSpeaker = true
        private set

    private val factory = createFactory(egl)
    private val audioManager = appContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var peer: PeerConnection? = null
    @Volatile
    private var joined = false

    fun subscribe(completion: (Throwable?) -> Unit) {
        // A subscriber that is already joined gives up its old handle first, so the new join runs
        // on a fresh one.
        if (joined) {
            room.janus.detach(this)
            joined = false
        }
        room.janus.attach(this)
        val body = mapOf("request" to "join", "ptype" to "subscriber", "room" to room.room,
                "feed" to publisher.janusId, "private_id" to room.privateId)
        room.janus.send(this, body) { response ->
            val offer = response.jsep
            // Success needs videoroom "attached" and an offer JSEP; otherwise the completion gets
            // the failure text or "subscribe failed".
            if (response.plugindata?.data?.get("videoroom")?.asString != "attached" || offer == null) {
                complete(completion, response.failure ?: "subscribe failed")
                return@send
            }
            joined = true
            answer(offer, completion)
        }
    }

    fun leave(completion: () -> Unit) {
        // The completion is posted to main when the gateway replies, while the connection is
        // disposed at once without waiting.
        room.janus.send(this, mapOf("request" to "leave")) { DispatchQueue.main.post { completion() } }
        peer?.dispose()
        peer = null
    }

    fun enableSpeaker() {
        isSpeaker = true
        refreshSpeaker()
    }

    fun switchSpeaker() {
        isSpeaker = !isSpeaker
        refreshSpeaker()
    }

    fun refreshSpeaker() {
        // Puts the audio into communication mode, then routes it to the loudspeaker when isSpeaker
        // is true and to the earpiece otherwise.
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = isSpeaker
    }

    fun deinit() {
        peer?.dispose()
        peer = null
        factory.dispose()
        // Restores the normal audio mode that refreshSpeaker changed.
        audioManager.mode = AudioManager.MODE_NORMAL
    }

    private fun answer(offer: JSEP, completion: (Throwable?) -> Unit) {
        // Drops any earlier connection, so subscribing again negotiates from scratch.
        peer?.dispose()
        val pc = factory.createPeerConnection(rtcConfiguration(), this)
        if (pc == null) {
            complete(completion, RTCErrorCode.VIDEO_CREATE_FAILED.name)
            return
        }
        peer = pc
        val failed: (String) -> Unit = { complete(completion, it) }
        // The chain runs setRemoteDescription with the offer, then createAnswer, then
        // setLocalDescription, then start carrying the answer with the offer's type reversed.
        pc.setRemoteDescription(SdpCallbacks(failed, set = {
            pc.createAnswer(SdpCallbacks(failed, created = { answer ->
                pc.setLocalDescription(SdpCallbacks(failed, set = {
                    val jsep = JSEP(offer.type.reverse(), answer.description)
                    room.janus.send(this, mapOf("request" to "start", "room" to room.room), jsep) { response ->
                        val started = response.plugindata?.data?.get("started")?.asString == "ok"
                        // started "ok" gives completion(null); anything else gives the failure
                        // text or "start failed".
                        complete(completion, if (started) null else response.failure ?: "start failed")
                    }
                }), answer)
            }), MediaConstraints())
        }), SessionDescription(offer.type.sdpType(), offer.sdp))
    }

    /**
     * The room's list is left alone here; the publisher's detached event clears it.
     */
    override fun handleEvent(response: JanusResponse) {
        when (response.janus) {
            "webrtcup" -> setStatus(Status.SUBSCRIBING)
            "hangup", "detached" -> setStatus(Status.DISCONNECTED)
            "slowlink" -> room.badNetwork(VideoRoomParticipant(id, userId ?: ""))
        }
    }

    /**
     * On a new session the handle is fresh; the room's publishers list brings the feed back to subscribe().
     */
    override fun handleReset() {
        // Cleared so that the next subscribe does not detach a handle from the old session.
        joined = false
    }

    /**
     * Subscribers take their status only from gateway events, not from ICE state.
     */
    override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState) {}

    override fun onAddStream(stream: MediaStream) {
        // Only the first video and audio tracks are used; the renderer is attached now if setup
        // ran, or later by setup.
        videoTrack = stream.videoTracks.firstOrNull()?.also { track -> renderer?.let { track.addSink(it) } }
        // Applies a mute chosen before the stream arrived.
        audioTrack = stream.audioTracks.firstOrNull()?.also { it.setEnabled(audioEnabled) }
        // Lets the room tell its delegate, on the main thread, that this feed now has media.
        room.stream(VideoRoomParticipant(id, userId ?: ""))
    }
}
