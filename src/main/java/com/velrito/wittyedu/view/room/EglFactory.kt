/*
 * A singleton factory that creates a new EglBase context on every call.
 */
package com.velrito.wittyedu.view.room

import org.webrtc.EglBase

internal object EglFactory : () -> EglBase {

    override fun invoke(): EglBase {
        return EglBase.create()
    }

}
