package com.velrito.wittyedu.manager.janus.plugin.videoroom

import com.velrito.wittyedu.common.ext.getAppContext
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.conference.RTCErrorCode
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private val initialized by lazy {
    PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(getAppContext()).createInitializationOptions())
}

/**
 * A WebRTC factory whose video codecs share the renderers' EGL context.
 */
internal fun createFactory(egl: EglBase): PeerConnectionFactory {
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
    DispatchQueue.main.post { completion(failure?.let { IllegalStateException(it) }) }
}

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
