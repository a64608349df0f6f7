package com.velrito.wittyedu.net.http.request

import com.velrito.wittyedu.manager.other.model.BlockerModel

/**
 * 备份黑名单所需参数
 */

data class BackupBlackListParameter (
    var blackList:List<BlockerModel>? = null,
    var isNotifyContentHidden:Boolean? = null
    )
