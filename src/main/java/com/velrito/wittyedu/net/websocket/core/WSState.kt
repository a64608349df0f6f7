/*
 * Five socket states as a plain enum with no attached values.
 */
package com.velrito.wittyedu.net.websocket.core

enum class WSState {
    CONNECTING,
    OPEN,
    DEAD,
    CLOSED,
    NONE
}
