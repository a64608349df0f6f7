package com.velrito.wittyedu.manager.media

/**
 * 本地媒体: a file on this device to upload. type: 1 image, 3 video (as in NetMediaModel); duration in seconds.
 * Built by MediaFactory; kept as JSON in silent tasks.
 */
open class MediaModel {
    var filePath: String = ""

    //视频封面
    var coverPath: String = ""

    //上传标识
    var identifer: String = ""

    var type: Int = 0

    var ext: String = ""

    var width: Int = 0

    var height: Int = 0

    var duration: Int = 0

    var fileSize: Long = 0
}
