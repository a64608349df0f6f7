// Stands in for WebRTC's org.webrtc.SessionDescription, IceCandidate and SdpObserver: the engine is native and
// loads on no JVM.
package org.webrtc

class SessionDescription(val type: Type, val description: String) {
    enum class Type {
        OFFER, PRANSWER, ANSWER, ROLLBACK;

        fun canonicalForm() = name.lowercase()

        companion object {
            fun fromCanonicalForm(canonical: String) = valueOf(canonical.uppercase())
        }
    }
}

class IceCandidate(val sdpMid: String?, val sdpMLineIndex: Int, val sdp: String)

interface SdpObserver {
    fun onCreateSuccess(sdp: SessionDescription)

    fun onSetSuccess()

    fun onCreateFailure(error: String?)

    fun onSetFailure(error: String?)
}
