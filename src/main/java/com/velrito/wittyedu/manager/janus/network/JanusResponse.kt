package com.velrito.wittyedu.manager.janus.network

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.manager.janus.JSEP

/**
 * One message from the gateway: janus is its kind (success, error, ack, event, webrtcup, media, slowlink, hangup,
 * detached, timeout), sender the handle it is for, plugindata.data the plugin's reply or event.
 */
class JanusResponse {
    var janus = ""
    var transaction: String? = null
    @SerializedName("session_id")
    var sessionId: Long? = null
    var sender: Long? = null
    var data: Data? = null
    var plugindata: PluginData? = null
    var jsep: JSEP? = null
    var error: Error? = null

    class Data {
        var id = 0L
    }

    class PluginData {
        var plugin = ""
        var data: JsonObject? = null
    }

    class Error {
        var code = 0
        var reason = ""
    }

    /**
     * The gateway's or the plugin's error text; null when there is none.
     */
    val failure: String?
        get() = error?.reason ?: plugindata?.data?.get("error")?.asString
}
