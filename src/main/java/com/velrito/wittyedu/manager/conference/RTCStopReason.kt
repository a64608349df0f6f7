package com.velrito.wittyedu.manager.conference

/***
 *  @description sdk释放原因
 ***/
object RTCStopReason {
    /**
     * NONE is zero, so an unset reason stays distinct from every real stop cause.
     */
    const val NONE = 0              // 默认值
    const val CANCEL = 1            // 主动结束
    const val REFUSE = 2            // 主动拒绝
    const val BUSY = 3              // 忙线
    const val TIMEOUT = 4           // 超时关闭
    const val FAILED = 5            // 失败
    const val NOT_FRIEND = 6        // 非好友
    const val BAD_NETWORK = 7      // 网络状态差
    const val ON_THE_PHONE = 8      // 通话中
}
