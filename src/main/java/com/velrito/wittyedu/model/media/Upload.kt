package com.velrito.wittyedu.model.media

/**
 * ObjectBox entity (Upload_, UploadCursor): the state of one block upload, so that an upload cut off
 * goes on from its stored blocks. successBlocks holds the block names as a JSON array, index by index;
 * url is set once the file is whole on the server.
 */
class Upload(
    var dbId: Long = 0,
    var userId: String? = null,
    var uuid: String? = null,
    var path: String? = null,
    var ext: String? = null,
    //文件 MD5
    var digest: String? = null,
    var uploadServer: String? = null,
    var blockCount: Int = 0,
    var currentBlock: Int = 0,
    var url: String? = null,
    var fileLength: Long = 0,
    var blockSize: Int = 0,
    var successBlocks: String? = null
)
