/*
 * Defines the call media type codes and a display label for them, where any code other than the
 * two video codes reads as audio.
 */
package com.velrito.wittyedu.manager.conference

/***
 *  @description 通话媒体类型
 ***/
object RTCMediaType {
    const val AUDIO = 0      // 音频
    const val VIDEO = 1      // 视频
    const val TRADE_VIDEO = 2   // 交易室视频

    fun desc(type: Int) = when (type) {
        VIDEO, TRADE_VIDEO -> "视频通话"
        else -> "音频通话"
    }
}
