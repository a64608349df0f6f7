package com.velrito.wittyedu.manager.janus

// 解析为非零 Long，无法解析或为 0 时返回 null
val String.jInt: Long?
    get() = toLongOrNull()?.takeIf { it != 0L }
