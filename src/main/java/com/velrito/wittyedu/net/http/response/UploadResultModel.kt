/*
 * Parses an upload result and exposes its download URL, and the companion builds a status-200
 * response around a given URL as JSON.
 */
package com.velrito.wittyedu.net.http.response

import com.google.gson.Gson

/**
 * 数据解析：文件上传结果
 */
class UploadResultModel {

    var original: UploadResult? = null


    /**
     * Null when original was not parsed.
     */
    fun getDownloadUrl(): String? {
        return original?.downloadUrl
    }

    companion object {

        /**
         * Puts url into a new UploadResult, wraps it in an UploadResultModel inside an ApiResponse
         * with status 200, and returns Gson's JSON of the response.
         */
        fun createResultFromUrl(url:String):String {

            val gson = Gson()

            val response = ApiResponse<UploadResultModel>()
            response.status = 200
            val result = UploadResultModel()
            val original = UploadResult()
            original.downloadUrl = url
            result.original = original
            response.setData(result)
            return gson.toJson(response)
        }
    }
}
