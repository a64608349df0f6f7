package com.velrito.wittyedu.net.websocket.model

/**
 * 消息类型 1 消息撤回 2 全部消息已读 3 消息阅后即焚 4 消息已读 5 截屏通知对方
 */
object MessageROType {
    /**
     * 0 is also the default of MessageROModel.type.
     */
    const val UNDEFINE = 0
    const val REVOKE = 1    // 消息撤回
    const val REVOKE_ALL = 2 // 聊天记录删除
    const val BURN = 3 // 消息阅后即焚
    const val READ = 4 // 消息已读

    const val SCREENSHOT = 5   // 截屏通知对方
}
