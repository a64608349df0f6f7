/*
 * Mutable data class holding the uri and id that head each WSRequest.
 */
package com.velrito.wittyedu.net.websocket.core

data class WSRequestHeader(
    var uri: String,
    var id: String
)
