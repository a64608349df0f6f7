/*
 * Carries an ICE candidate as plain mutable fields, copied from an IceCandidate by the secondary
 * constructor and turned back into a new one by toCandidate.
 */
package com.velrito.wittyedu.manager.conference

import org.webrtc.IceCandidate

/***
 *  @description rtc Ice消息包
 ***/
class RTCCandidateContainer() {
    var sdpMid: String? = null
    var sdp: String = ""
    var sdpMLineIndex : Int = 0

    constructor(candidate: IceCandidate) : this() {
        sdpMid = candidate.sdpMid
        sdp = candidate.sdp
        sdpMLineIndex = candidate.sdpMLineIndex
    }

    fun toCandidate() : IceCandidate {
        return IceCandidate(sdpMid, sdpMLineIndex, sdp)
    }

}
