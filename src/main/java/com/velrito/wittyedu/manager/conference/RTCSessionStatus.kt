package com.velrito.wittyedu.manager.conference

/***
 *  @description rtc会话状态
 ***/
enum class RTCSessionStatus {
    /**
     * This is call-level status, kept apart from the ICE-level RTCClientState.
     */
    STANDBY,       // 待命
    CALLING,       // 呼叫中
    INCOMING,      // 收到呼叫
    CONNECTING,    // 连接中
    CONNECTED,     // 连接成功
    CLOSED,        // 连接关闭，通话结束
    DISCONNECTED,  // 连接断开
    FAILED,        // 连接失败
    REFUSE,        // 拒绝
    BUSY,          // 忙线
    ON_THE_PHONE,  // 通话中
    TIMEOUT;        // 超时
}
