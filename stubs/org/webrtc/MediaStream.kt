// Stands in for WebRTC's media objects (org.webrtc MediaConstraints, MediaSource, AudioSource, VideoSource,
// MediaStreamTrack, AudioTrack, VideoTrack, MediaStream): the engine is native and loads on no JVM. Tracks keep
// their enabled flag and their sinks; no media flows.
package org.webrtc

class MediaConstraints

open class MediaSource {
    fun dispose() {}
}

class AudioSource : MediaSource()

class VideoSource : MediaSource() {
    val capturerObserver: CapturerObserver = object : CapturerObserver {}
}

open class MediaStreamTrack(private val id: String) {
    private var enabled = true

    fun id() = id

    fun enabled() = enabled

    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }
}

class AudioTrack(id: String) : MediaStreamTrack(id)

class VideoTrack(id: String) : MediaStreamTrack(id) {
    private val sinks = LinkedHashSet<VideoSink>()

    fun addSink(sink: VideoSink) {
        sinks.add(sink)
    }

    fun removeSink(sink: VideoSink) {
        sinks.remove(sink)
    }
}

class MediaStream(val id: String) {
    @JvmField
    val audioTracks = java.util.LinkedList<AudioTrack>()
    @JvmField
    val videoTracks = java.util.LinkedList<VideoTrack>()
}
