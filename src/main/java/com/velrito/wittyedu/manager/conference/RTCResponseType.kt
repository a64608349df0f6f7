package com.velrito.wittyedu.manager.conference

/***
 *  @description 应答类型
 ***/
object RTCResponseType {
    /**
     * Zero is ALLOW, so an Int response left at its default reads as allowed.
     */
    const val ALLOW = 0       // 允许会话
    const val REFUSE = 1      // 拒绝会话
}
