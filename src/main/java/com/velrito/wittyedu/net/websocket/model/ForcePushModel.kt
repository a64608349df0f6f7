/*
 * Mutable holder of a session id and content, both defaulting to empty strings.
 */
package com.velrito.wittyedu.net.websocket.model

class ForcePushModel {

    var sessionId: String = ""
    var content: String = ""
}
