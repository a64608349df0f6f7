/*
 * Implemented by each handle Janus attaches: Janus sets handleId, gates sends on handleLocker, and
 * calls handleEvent and handleReset.
 */
package com.velrito.wittyedu.manager.janus

import com.velrito.wittyedu.manager.janus.network.JanusResponse
import java.util.concurrent.Semaphore

interface JanusHandler {
    var handleId: String?
    val plugin: JanusPlugin
    var handleLocker: Semaphore
    fun handleEvent(response: JanusResponse)
    fun handleReset()
}
