/*
 * Holds a trickled ICE candidate with nullable fields, either filled from an IceCandidate or left
 * empty except for completed.
 */
package com.velrito.wittyedu.manager.janus

import org.webrtc.IceCandidate

class Candidate {
    var candidate: String? = null
    var sdpMid: String? = null
    var sdpMLineIndex: Int? = null
    var completed: Boolean? = null

    constructor(){}

    constructor(completed: Boolean){
        this.completed = completed
    }

    constructor(candidate: IceCandidate){
        this.candidate = candidate.sdp
        sdpMid = candidate.sdpMid
        sdpMLineIndex = candidate.sdpMLineIndex
    }
}
