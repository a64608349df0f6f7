package com.velrito.wittyedu.net.websocket.model

import com.google.gson.annotations.SerializedName
import com.velrito.wittyedu.net.websocket.core.WSRequestData

/**
 * 接收消息
 */
data class WSReceiveData (
    var receiver: String,
    @SerializedName("readed")
    var read: List<String>
) : WSRequestData()
