package com.velrito.wittyedu.manager.conference

/***
 *  @description Peer 连接状态
 ***/
enum class RTCClientState {

    /**
     * Keep entry names identical to IceConnectionState, because clientState maps by name with
     * valueOf.
     */
    NEW,            // 初始化
    CHECKING,       // 检测中，正在尝试连接
    CONNECTED,      // 已连接，还没有完成所有的网络检测，需要继续检测直到连接合适的网络
    COMPLETED,      // 已完成候选检测
    FAILED,         // 连接失败
    DISCONNECTED,   // 连接断开
    CLOSED,         // 连接关闭
    COUNT,          // 状态数量
    WAITING         // 等待中

}
