package com.velrito.wittyedu.manager.conference

/***
 *  @description 消息包类型
 ***/
object RTCPackageType {

    /**
     * Zero is UNKNOWN, so an Int type left at its default reads as unknown.
     */
    const val UNKNOWN = 0       // 未知消息
    const val SDP = 1           // SDP消息包
    const val ANSWER = 2        // Answer消息包
    const val CANDIDATE = 3     // Ice消息包
    const val END = 4           // 通话结束消息包

}
