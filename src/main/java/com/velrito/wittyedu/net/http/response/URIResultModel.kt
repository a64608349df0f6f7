/*
 * Holds the server domain and port and builds a secure WebSocket address from them.
 */
package com.velrito.wittyedu.net.http.response

/**
 * 服务器地址
 */
class URIResultModel {
    var domain: String? = null
    var port: String? = null

    fun getWSS(): String? {
        // Returns null unless both domain and port are non-empty.
        if (!domain.isNullOrEmpty() && !port.isNullOrEmpty())
            return "wss://$domain:$port"
        return null
    }

}
