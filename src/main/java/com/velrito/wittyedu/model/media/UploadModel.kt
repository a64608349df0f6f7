package com.velrito.wittyedu.model.media

import java.io.File

/**
 * 上传任务: a running upload of [file], with its stored state [entity].
 */
class UploadModel(val entity: Upload, val file: File) {

    fun getBlockCount(): Int = entity.blockCount
}
