// Stands in for WebRTC's org.webrtc.PeerConnection: the engine is native and loads on no JVM. It writes and
// reads plain SDP text: an offer has one m-line per added track, an answer mirrors the remote m-lines with the
// opposite direction. Setting the local description yields one host candidate per m-line, then gathering
// completes; once both descriptions are set ICE connects, and the remote m-lines that send become a remote
// MediaStream. Callbacks run on the factory's signaling thread.
package org.webrtc

import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(private val signaling: ExecutorService, private val observer: Observer) {

    enum class TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    class IceServer private constructor(val urls: List<String>, val username: String?, val password: String?,
                                        val tlsCertPolicy: TlsCertPolicy) {
        class Builder internal constructor(private val urls: List<String>) {
            private var username: String? = null
            private var password: String? = null
            private var tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE

            fun setUsername(username: String?) = apply { this.username = username }

            fun setPassword(password: String?) = apply { this.password = password }

            fun setTlsCertPolicy(tlsCertPolicy: TlsCertPolicy) = apply { this.tlsCertPolicy = tlsCertPolicy }

            fun createIceServer() = IceServer(urls, username, password, tlsCertPolicy)
        }

        companion object {
            fun builder(uri: String) = Builder(listOf(uri))
        }
    }

    class RTCConfiguration(val iceServers: List<IceServer>)

    interface Observer {
        fun onIceConnectionChange(newState: IceConnectionState)

        fun onIceGatheringChange(newState: IceGatheringState)

        fun onIceCandidate(candidate: IceCandidate)

        fun onAddStream(stream: MediaStream)
    }

    private val localTracks = ArrayList<Pair<MediaStreamTrack, String>>()
    private var local: SessionDescription? = null
    private var remote: SessionDescription? = null
    private var closed = false

    /**
     * Returns true, where WebRTC returns an RtpSender; only the first stream id is kept, and
     * "stream" when the list is empty.
     */
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): Boolean {
        localTracks.add(track to (streamIds.firstOrNull() ?: "stream"))
        return true
    }

    /**
     * The constraints are ignored here, and createAnswer ignores them too, unlike WebRTC, which
     * applies them.
     */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val lines = localTracks.map { (track, stream) ->
            Section(if (track is AudioTrack) "audio" else "video", "sendrecv", "$stream ${track.id()}")
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, write(lines)))
    }

    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = signaling.execute {
        val offer = remote
        if (offer == null) {
            observer.onCreateFailure("no remote offer")
            return@execute
        }
        val lines = read(offer.description).map { section ->
            val track = localTracks.firstOrNull { (it.first is AudioTrack) == (section.kind == "audio") }
            val direction = when (section.direction) {
                "sendonly" -> "recvonly"
                "recvonly" -> if (track != null) "sendonly" else "inactive"
                "sendrecv" -> if (track != null) "sendrecv" else "recvonly"
                else -> "inactive"
            }
            Section(section.kind, direction, track?.let { "${it.second} ${it.first.id()}" })
        }
        observer.onCreateSuccess(SessionDescription(SessionDescription.Type.ANSWER, write(lines)))
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        local = sdp
        observer.onSetSuccess()
        this.observer.onIceGatheringChange(IceGatheringState.GATHERING)
        read(sdp.description).forEachIndexed { index, _ ->
            this.observer.onIceCandidate(IceCandidate("$index", index,
                    "candidate:1 1 udp 2122260223 127.0.0.1 ${9000 + index} typ host"))
        }
        this.observer.onIceGatheringChange(IceGatheringState.COMPLETE)
        connect()
    }

    /**
     * Like setLocalDescription, this accepts any text and never calls onSetFailure.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = signaling.execute {
        remote = sdp
        observer.onSetSuccess()
        val sending = read(sdp.description).filter { it.direction == "sendonly" || it.direction == "sendrecv" }
        if (sending.isNotEmpty()) {
            val stream = MediaStream(sending.firstNotNullOfOrNull { it.msid?.substringBefore(' ') } ?: "remote")
            sending.forEachIndexed { index, section ->
                val id = section.msid?.substringAfter(' ') ?: "${section.kind}$index"
                if (section.kind == "audio") stream.audioTracks.add(AudioTrack(id)) else stream.videoTracks.add(VideoTrack(id))
            }
            this.observer.onAddStream(stream)
        }
        connect()
    }

    /**
     * Ignores the candidate and only reports whether dispose has not run, where WebRTC adds the
     * candidate to the session.
     */
    fun addIceCandidate(candidate: IceCandidate) = !closed

    fun dispose() {
        closed = true
    }

    private fun connect() {
        if (local != null && remote != null && !closed) {
            observer.onIceConnectionChange(IceConnectionState.CHECKING)
            observer.onIceConnectionChange(IceConnectionState.CONNECTED)
        }
    }

    private class Section(val kind: String, val direction: String, val msid: String?)

    private fun write(sections: List<Section>) = buildString {
        append("v=0\r\no=- ${System.nanoTime()} 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
        sections.forEachIndexed { index, s ->
            append("m=${s.kind} 9 UDP/TLS/RTP/SAVPF ${if (s.kind == "audio") 111 else 96}\r\n")
            append("c=IN IP4 0.0.0.0\r\na=mid:$index\r\na=${s.direction}\r\n")
            s.msid?.let { append("a=msid:$it\r\n") }
        }
    }

    private fun read(sdp: String): List<Section> {
        val sections = ArrayList<Triple<String, String, String?>>()
        sdp.lines().map { it.trim() }.forEach { line ->
            when {
                line.startsWith("m=") -> sections.add(Triple(line.substring(2).substringBefore(' '), "sendrecv", null))
                sections.isEmpty() -> {}
                line in DIRECTIONS -> sections[sections.size - 1] = sections.last().copy(second = line.substring(2))
                line.startsWith("a=msid:") -> sections[sections.size - 1] = sections.last().copy(third = line.substring(7))
            }
        }
        return sections.map { Section(it.first, it.second, it.third) }
    }

    private companion object {
        val DIRECTIONS = setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")
    }
}
