package com.velrito.wittyedu.net.http.response

import com.google.gson.annotations.SerializedName

/**
 * The JSON envelope of every API reply: `{"status": code, "msg": text, "data": payload}`.
 * Status 1000 is success (ApiError.createError); the upload server answers with 200.
 */
class ApiResponse<T> {
    var status: Int = 0

    var msg: String? = null

    @SerializedName("data")
    private var payload: T? = null

    val data: T?
        get() = payload

    val success: Boolean
        get() = status == 1000 || status == 200

    fun setData(data: T) {
        payload = data
    }
}
