/*
 * Maps an ApiResponse's success flag onto a two-state HttpResult.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.net.http.response.ApiResponse

val ApiResponse<*>.httpResult: HttpResult
    get() {
        return if(success) HttpResult.SUCCESSFUL else HttpResult.FAILED
    }
