package com.velrito.wittyedu.net.http.response

/**
 * The stored file of an upload (UploadResultModel.original).
 */
class UploadResult {
    var downloadUrl: String? = null
}
