package com.velrito.wittyedu.net.websocket.core

/**
 * Turns raw socket text, or an error code plus the original request, into a WSResponse, and reacts
 * to connect, reconnect and reset events.
 */
interface WSResponseHandle {

    /**
     * 处理websocket返回数据
     * @param data websocket返回的原始文本数据
     */
    fun handle(data: String): WSResponse

    /**
     * 处理websocket返回数据 - 重发消息的时候
     * @param error 返回类型
     * @param request 原始消息
     */
    fun handle(error: Int, request: WSRequest): WSResponse

    /**
     * 根据websocket返回数据按需处理
     * @param response websocket返回数据
     */
    fun handle(response: WSResponse)

    /**
     * websocket socket重连的时候
     */
    fun handleWhenSocketConnected()

    /**
     * WSError: websocket到底重连不上断线的时候
     */
    fun handleResetSocket()

    /**
     * 这时候可以增加额外参数如token等给个boolean
     * @param isReconnect true为重连
     */
    fun handleSocketConnect(isReconnect: Boolean): Boolean
}
