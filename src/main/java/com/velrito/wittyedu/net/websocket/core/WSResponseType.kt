/*
 * Integer response type constants; WSResponseHeader.type starts at UNKNOWN (-1) until it is set.
 */
package com.velrito.wittyedu.net.websocket.core

object WSResponseType {

    const val REDIRECT = 0
    const val CALLBACK = 1
    const val SERVER_PUSH = 2
    const val LOGIN = 3
    const val UNKNOWN = -1
}
