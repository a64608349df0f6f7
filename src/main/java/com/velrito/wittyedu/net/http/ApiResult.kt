/*
 * Holds either an ApiResponse or an ApiError in one untyped value and derives an HttpResult, a
 * typed payload or the error from it.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.net.http.response.ApiResponse

class ApiResult<T> (val value: Any?) {
    val result: HttpResult
        get() {
            return when (value) {
                is ApiError -> {
                    // Codes under 1000 give NOT_REACHED, e.g. 404 gives NOT_REACHED and 1001 gives
                    // FAILED.
                    if (value.code < 1000) {
                        HttpResult.NOT_REACHED
                    } else {
                        HttpResult.FAILED
                    }
                }
                else -> {
                    // Any value that is not an ApiError must be an ApiResponse, which the
                    // companion factories ensure.
                    if ((value as ApiResponse<*>).success) {
                        HttpResult.SUCCESSFUL
                    } else HttpResult.FAILED
                }
            }
        }

    @Suppress("UNCHECKED_CAST")
    val success: T?
        get() = if (value is ApiResponse<*>) value.data as T else null

    val failure: ApiError?
        get() = value as? ApiError

    val isSuccess: Boolean
        get() = result == HttpResult.SUCCESSFUL

    companion object {
        fun <T> success(value: ApiResponse<T>) = ApiResult<T>(value)
        fun <T> failure(error: ApiError) = ApiResult<T>(error)
    }
}
