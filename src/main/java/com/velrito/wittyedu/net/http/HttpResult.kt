/*
 * Outcome categories for an API call, produced by ApiResult and ApiResponse.httpResult.
 */
package com.velrito.wittyedu.net.http

enum class HttpResult {
    SUCCESSFUL,
    FAILED,
    NOT_REACHED
}
