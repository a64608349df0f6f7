package com.velrito.wittyedu.net

import com.velrito.api_tools.SZAPITool
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's HTTP clients: [apiClient] for the API server (and the upload router it names), [imageClient]
 * for media (video) downloads. Both trust what SecurityPolicy loaded.
 */
object OkHttpFactory {

    /**
     * Sends every request to ServerSetting's host: scheme, host and port are replaced by the setting's, so
     * the absolute hosts written in the code are never called. The signed-in account's token goes along.
     */
    private val toServerSetting = Interceptor { chain ->
        val base = ServerSetting.apiBaseUrl.toHttpUrl()
        val request = chain.request()
        val url = request.url.newBuilder().scheme(base.scheme).host(base.host).port(base.port).build()
        val builder = request.newBuilder().url(url)
        SZAPITool.token()?.let { builder.header("token", it) }
        chain.proceed(builder.build())
    }

    val apiClient: OkHttpClient by lazy {
        builder().addInterceptor(toServerSetting).build()
    }

    val imageClient: OkHttpClient by lazy {
        builder().build()
    }

    private fun builder() = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .also { builder ->
            SecurityPolicy.INSTANCE.trustManager?.let { builder.sslSocketFactory(SecurityPolicy.INSTANCE.socketFactory!!, it) }
        }
}
