/*
 * Passes a GetNoticeParameter built by the caller straight to the service's notice call through
 * scope.request, with no mapping done here, and the completion receives a list of NoticeModel.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.net.http.request.GetNoticeParameter

import kotlinx.coroutines.CoroutineScope

fun ApiHelper.getNotices(scope: CoroutineScope,
                         parameter: GetNoticeParameter,
                         completion: (suspend (result: ApiResult<List<NoticeModel>>) -> Unit)) {
    scope.request(service.getNotices(parameter), completion)
}
