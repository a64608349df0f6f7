/*
 * Carries a session description as its sdp text and its type's canonical string, so toDescription
 * can rebuild a SessionDescription from it.
 */
package com.velrito.wittyedu.manager.conference

import org.webrtc.SessionDescription

/***
 *  @description rtc Sdp消息包
 ***/
class RTCDescriptionContainer() {
    var sdp: String = ""
    var type: String = ""

    constructor(description: SessionDescription) : this() {
        sdp = description.description
        type = description.type.canonicalForm()
    }

    fun toDescription() : SessionDescription {
        // Undoes the canonicalForm mapping made in the copy constructor.
        val descriptionType = SessionDescription.Type.fromCanonicalForm(type)
        return SessionDescription(descriptionType, sdp)
    }
}
