package com.velrito.wittyedu.manager.conference

/***
 *  @description rtc错误code
 ***/
enum class RTCErrorCode {

    /**
     * UNKNOWN covers failures that fit none of the specific codes below.
     */
    UNKNOWN,                    // 未知错误
    VIDEO_CREATE_FAILED,        // 视频流创建失败
    SDP_CREATE_FAILED,          // SDP创建失败
    SDP_SET_FAILED,             // SDP设置失败

}
