package com.velrito.wittyedu.widget

/**
 * Codes stored in JSAction.action. No code 7 is defined.
 */
object JSActionType {
    // 无效类型
    const val INVALID = 1

    // 退出
    const val QUIT = 2

    // 跳转链接
    const val LINK = 3

    // 接口
    const val API = 4

    // 分享
    const val SHARE = 5

    // 复制
    const val COPY = 6

    // 人脸识别
    const val FACE = 8
}
