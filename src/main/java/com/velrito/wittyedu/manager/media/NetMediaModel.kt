/*
 * Plain holder for an uploaded media's facts; the second constructor copies every field one by
 * one.
 */
package com.velrito.wittyedu.manager.media

/**
 * 网络媒体: uploaded media. type: 1, 2 image; 3 video (image holds its cover); 6 text.
 */
open class NetMediaModel() {
    var type: Int = 0

    /**
     * For a video uploaded by MediaUploader this holds the video URL.
     */
    var video: String? = null

    var image: String? = null

    var ext: String = ""

    var width: Int = 0

    var height: Int = 0

    var duration: Int = 0

    var fileSize: Long = 0

    constructor(media: NetMediaModel) : this() {
        type = media.type
        video = media.video
        image = media.image
        ext = media.ext
        width = media.width
        height = media.height
        duration = media.duration
        fileSize = media.fileSize
    }
}
