package com.velrito.wittyedu.net.websocket.core

class WSResponseHeader {

    var uri: String = ""
    var id: String = ""
    /** 请求code  */
    var code: Int = WSResponseCode.SUCCESS
    var error: String? = null
    /**
     * Starts as WSResponseType.UNKNOWN until the type is set.
     */
    var type: Int = WSResponseType.UNKNOWN
}
