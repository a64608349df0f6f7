/*
 * Enumerates request send states, each carrying an integer value from 0 to 3.
 */
package com.velrito.wittyedu.net.websocket.core

enum class WSRequestSendState(val value: Int) {
    TIMEOUT(0),
    WAITING(1),
    SENT(2),
    SUCCESS(3)
}
