/*
 * Integer response codes; WSResponseHeader.code defaults to SUCCESS (200), and three further codes
 * sit at 997–999.
 */
package com.velrito.wittyedu.net.websocket.core

object WSResponseCode {

    const val SUCCESS = 200
    const val LOGIN_INVALID = 403
    const val RETRY = 500

    const val TIMEOUT = 999
    const val JSON_ERROR = 998
    const val UNKNOWN_ERROR = 997
}
