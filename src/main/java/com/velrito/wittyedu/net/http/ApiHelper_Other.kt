/*
 * Collects ApiHelper calls for the upload address, sync, version update, feedback, the current
 * user's profile and family members, each handing its service call and completion to
 * scope.request. jsApi works differently: it takes a plain, non-suspend callback and uses
 * ApiHelper's request with a URL built on a fixed base. isSameHost checks that URL before jsApi
 * sends anything, and the response is wrapped into a JavaScript callback invocation string.
 */
package com.velrito.wittyedu.net.http

import com.google.gson.JsonNull
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.net.http.request.FeedbackParameter
import com.velrito.wittyedu.net.http.request.SyncParameter
import com.velrito.wittyedu.net.http.response.BlankModel
import com.velrito.wittyedu.net.http.response.MeResultModel
import com.velrito.wittyedu.net.http.response.MemberResultModel
import com.velrito.wittyedu.net.http.response.URIResultModel
import com.velrito.wittyedu.widget.JSAction

import kotlinx.coroutines.CoroutineScope
import java.net.MalformedURLException
import java.net.URL

fun ApiHelper.getUploadUrl(scope: CoroutineScope,
                           completion: (suspend (result: ApiResult<String>) -> Unit)) {
    scope.request(service.getUploadUrl(), completion)
}

fun ApiHelper.sync(scope: CoroutineScope,
                   completion: (suspend (result: ApiResult<URIResultModel>) -> Unit)) {
    // sync and updateVersion both send a SyncParameter built from an empty list, so neither call
    // carries entries of its own.
    scope.request(service.sync(SyncParameter(emptyList())), completion)
}

fun ApiHelper.updateVersion(scope: CoroutineScope,
                            completion: (suspend (result: ApiResult<BlankModel>) -> Unit)) {
    scope.request(service.updateVersion(SyncParameter(emptyList())), completion)
}

fun ApiHelper.feedback(scope: CoroutineScope,
                       feedback: FeedbackParameter,
                       completion: (suspend (result: ApiResult<BlankModel>) -> Unit)) {
    scope.request(service.feedback(feedback), completion)
}

fun ApiHelper.getMe(scope: CoroutineScope,
                    completion: (suspend (result: ApiResult<MeResultModel>) -> Unit)) {
    scope.request(service.getMe(), completion)
}

fun ApiHelper.getFamilyMembers(scope: CoroutineScope,
                               childId: String,
                               completion: (suspend (result: ApiResult<MemberResultModel>) -> Unit)) {
    val map = HashMap<String, Any>()
    // The child's id is sent under the key "childUser".
    map["childUser"] = childId
    scope.request(service.getFamilyMembers(map), completion)
}

// Forwards a web page bridge call and hands back the JS callback invocation carrying the response.
fun ApiHelper.jsApi(action: JSAction,
                    completion: (result: String?) -> Unit) {
    val link = action.link
    val callback = action.callback
    // Both the link and the callback name are required. If either is null, the final else branch
    // reports null without making any request.
    if (link != null && callback != null) {
        // A missing or JSON-null linkPar is replaced by an empty BlankModel, so a body is always
        // sent.
        val body = if (action.linkPar != null && action.linkPar !is JsonNull) action.linkPar else BlankModel()
        val base = "https://router.app.example"
        val url = "$base$link"
        if (!isSameHost(base, url)) {
            completion(null)
            return
        }
        // The exception argument is not read here. Only a non-null result produces a callback
        // string, and any null result leads to completion(null).
        request(url, null, body, true) { result: String?, exception: Exception? ->
            if (result != null) {
                val map = HashMap<String, Any>()
                map["path"] = link
                map["data"] = result
                // The reply is the callback name applied to the JSON of a map holding the original
                // link under "path" and the raw response text under "data". For example, the
                // callback "onDone" gives "onDone(" followed by that JSON and ")".
                completion("$callback(${map.toJson()})")
            } else {
                completion(null)
            }
        }
    } else {
        completion(null)
    }
}

private fun isSameHost(base: String, url: String): Boolean {
    // The hosts are compared without regard to case, and a URL that cannot be parsed counts as a
    // different host rather than throwing.
    return try {
        URL(url).host.equals(URL(base).host, ignoreCase = true)
    } catch (e: MalformedURLException) {
        false
    }
}
