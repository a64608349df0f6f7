/*
 * Holds the server's reply for one uploaded block of a split upload.
 */
package com.velrito.wittyedu.net.http.response

import com.velrito.wittyedu.model.media.UploadModel

/**
 * 分块上传时，Http响应数据
 */
class BlockUploadModel {

    var idx = 0//块中的索引位置
    var blockName = ""//块的名字

    fun isSuccess(task: UploadModel): Boolean {
        // Accepted only if idx is in 0 until the task's block count and a block name was returned.
        return idx >= 0 && idx < task.getBlockCount() && blockName.isNotEmpty()
    }

}
