// Stands in for WebRTC's org.webrtc.PeerConnectionFactory and its video codec factories: the engine is native
// and loads on no JVM. It makes the stand-in peer connections, sources and tracks; each factory has one
// signaling thread for the callbacks.
package org.webrtc

import java.util.concurrent.Executors

interface VideoEncoderFactory

interface VideoDecoderFactory

class DefaultVideoEncoderFactory(eglContext: EglBase.Context?, enableIntelVp8Encoder: Boolean,
                                 enableH264HighProfile: Boolean) : VideoEncoderFactory

class DefaultVideoDecoderFactory(eglContext: EglBase.Context?) : VideoDecoderFactory

class PeerConnectionFactory private constructor() {

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            fun builder(applicationContext: android.content.Context) = Builder()
        }
    }

    class Builder internal constructor() {
        fun setVideoEncoderFactory(videoEncoderFactory: VideoEncoderFactory) = this

        fun setVideoDecoderFactory(videoDecoderFactory: VideoDecoderFactory) = this

        fun createPeerConnectionFactory() = PeerConnectionFactory()
    }

    private val signaling = Executors.newSingleThreadExecutor { Thread(it, "signaling").apply { isDaemon = true } }

    /**
     * Ignores rtcConfig, so the ICE servers go unused, unlike WebRTC, where they steer candidate
     * gathering; this never returns null.
     */
    fun createPeerConnection(rtcConfig: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection? =
            PeerConnection(signaling, observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource()

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)

    fun createVideoSource(isScreencast: Boolean) = VideoSource()

    fun createVideoTrack(id: String, source: VideoSource) = VideoTrack(id)

    fun dispose() {
        signaling.shutdown()
    }

    companion object {
        /**
         * Does nothing here; WebRTC loads its native library at this point.
         */
        fun initialize(options: InitializationOptions) {}

        fun builder() = Builder()
    }
}
