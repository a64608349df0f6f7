/*
 * Mutable message record of message, session and sender ids; type defaults to
 * MessageROType.UNDEFINE and time to null.
 */
package com.velrito.wittyedu.net.websocket.model

/**
 * type  消息类型 1 消息撤回 2 全部消息已读 3 消息阅后即焚 4 消息已读 5 截屏通知对方
 */
class MessageROModel {
    var messageId: String = ""
    var sessionId: String = ""
    var sender: String = ""
    var time: Long? = null
    var type: Int = MessageROType.UNDEFINE

    constructor()

    /**
     * Type comes before time so that callers can omit time, which then stays null.
     */
    constructor(messageId: String, sessionId: String, sender: String, type: Int, time: Long? = null) {
        this.messageId = messageId
        this.sessionId = sessionId
        this.sender = sender
        this.time = time
        this.type = type
    }
}
