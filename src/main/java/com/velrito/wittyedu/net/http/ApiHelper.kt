package com.velrito.wittyedu.net.http

import com.google.gson.Gson
import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.manager.account.AuthResult
import com.velrito.wittyedu.net.OkHttpFactory
import com.velrito.wittyedu.net.ServerSetting
import com.velrito.wittyedu.net.http.response.ApiResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

typealias CompletionAction<T> = suspend (ApiResult<T>) -> Unit

/**
 * Runs the ApiService calls of the ApiHelper_* files: the call goes out on the IO dispatcher through
 * OkHttpFactory's API client (which sends it to ServerSetting's host), and the completion runs on Main.
 */
class ApiHelper private constructor() {

    private object Singleton {
        val value = ApiHelper()
    }

    companion object {
        val INSTANCE = Singleton.value
    }

    private val gson = Gson()

    val service: ApiService = Retrofit.Builder()
        .baseUrl(ServerSetting.apiBaseUrl)
        .client(OkHttpFactory.apiClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    /**
     * Not reached or no envelope → SERVER_ERROR (code below 1000); envelope with success → the response;
     * otherwise the envelope's status and msg through ApiError.createError (1004 also calls handleLoginInvalid).
     */
    fun <T> request(scope: CoroutineScope, call: Call<out ApiResponse<*>>, completion: suspend (ApiResult<T>) -> Unit) {
        scope.launch(Dispatchers.Main) {
            val result = withContext(Dispatchers.IO) {
                try {
                    val body = call.execute().body()
                    when {
                        body == null -> ApiResult.failure<T>(ApiError.SERVER_ERROR)
                        body.success -> ApiResult<T>(body)
                        else -> ApiResult.failure<T>(ApiError.createError(body.status, body.msg ?: "") ?: ApiError.UNKNOWN)
                    }
                } catch (e: Exception) {
                    ApiResult.failure<T>(ApiError.SERVER_ERROR)
                }
            }
            // 1004: the account's token is no longer valid; the app goes back to login.
            if (result.failure?.code == ApiError.TOKEN_INVALID.code) appContext.handleLoginInvalid(AuthResult.TOKEN_INVALID)
            completion(result)
        }
    }

    @JvmName("requestIn")
    fun <T> CoroutineScope.request(call: Call<out ApiResponse<*>>, completion: suspend (ApiResult<T>) -> Unit) =
        request(this, call, completion)

    /**
     * Sends [body] as JSON to an absolute [url] (POST when [post], else GET) and hands back the raw reply
     * text, or the exception, on OkHttp's thread.
     */
    fun request(url: String, headers: Map<String, String>?, body: Any?, post: Boolean, callback: (String?, Exception?) -> Unit) {
        val builder = Request.Builder().url(url)
        headers?.forEach { (name, value) -> builder.header(name, value) }
        if (post) builder.post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
        OkHttpFactory.apiClient.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: okhttp3.Call, e: IOException) = callback(null, e)

            override fun onResponse(call: okhttp3.Call, response: Response) {
                response.use {
                    if (it.isSuccessful) callback(it.body?.string(), null)
                    else callback(null, IOException("HTTP ${it.code}"))
                }
            }
        })
    }
}
