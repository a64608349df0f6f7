/*
 * Mutable socket reply whose header and string data list both start null; the companion holds two
 * string keys.
 */
package com.velrito.wittyedu.net.websocket.core

import java.util.ArrayList

class WSResponse {
    var header: WSResponseHeader? = null
    var data: ArrayList<String>? = null

    companion object {
        const val HEADER_KEY = "response"
        const val DATA_KEY = "data"
    }
}
