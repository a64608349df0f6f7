/*
 * Holds a mutable session id paired with a content string.
 */
package com.velrito.wittyedu.manager.other

data class ForcePushModel(var sessionId: String, var content: String)
