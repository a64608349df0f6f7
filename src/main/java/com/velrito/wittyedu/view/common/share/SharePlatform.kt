package com.velrito.wittyedu.view.common.share

/**
 * Where a share goes: a WeChat chat or the WeChat timeline.
 */
enum class SharePlatform {
    WECHAT,
    TIMELINE
}
