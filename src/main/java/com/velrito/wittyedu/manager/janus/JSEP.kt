/*
 * Holds a session description as the Janus messages carry it, a type plus sdp text. The
 * SerializedName values give Type's JSON strings. sdpType maps a type to the WebRTC type. reverse
 * gives the counterpart type, with pranswer mapping to itself.
 */
package com.velrito.wittyedu.manager.janus

import com.google.gson.annotations.SerializedName
import org.webrtc.SessionDescription

class JSEP() {

    enum class Type(val value: String) {
        @SerializedName("offer")OFFER("offer"),
        @SerializedName("answer")ANSWER("answer"),
        @SerializedName("pranswer")PR_ANSWER("pranswer");
        fun sdpType() = when (this){
            OFFER -> SessionDescription.Type.OFFER
            ANSWER -> SessionDescription.Type.ANSWER
            PR_ANSWER -> SessionDescription.Type.PRANSWER
        }
        fun reverse() = when (this){
            OFFER -> ANSWER
            ANSWER -> OFFER
            PR_ANSWER -> PR_ANSWER
        }
    }

    var type = Type.OFFER
    var sdp = ""

    constructor(type: Type, sdp: String) : this() {
        this.type = type
        this.sdp = sdp
    }
}
