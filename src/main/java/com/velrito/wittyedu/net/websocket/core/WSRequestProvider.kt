package com.velrito.wittyedu.net.websocket.core

/** The body of an outgoing socket message; each kind of message extends it. */
open class WSRequestData

/** An outgoing socket message: its header and its body. */
class WSRequest(val header: WSRequestHeader, val data: WSRequestData?)
