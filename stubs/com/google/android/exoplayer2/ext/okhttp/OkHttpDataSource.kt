// Stands in for ExoPlayer's okhttp extension (extension-okhttp is not served): a network
// DataSource that reads through an OkHttp Call.Factory, with the Factory this app calls.
package com.google.android.exoplayer2.ext.okhttp

import android.net.Uri

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DataSpec

import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

import java.io.IOException
import java.io.InputStream

/**
 * Reads [DataSpec.uri] over HTTP with a Range request for the wanted part. A server that ignores
 * the range is skipped forward to the position instead.
 */
class OkHttpDataSource(private val callFactory: Call.Factory) : BaseDataSource(true) {

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = OkHttpDataSource(callFactory)
    }

    private var uri: Uri? = null
    private var response: Response? = null
    private var stream: InputStream? = null
    private var bytesRemaining = C.LENGTH_UNSET.toLong()
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        transferInitializing(dataSpec)
        val builder = Request.Builder().url(dataSpec.uri.toString())
        dataSpec.httpRequestHeaders.forEach { (name, value) -> builder.header(name, value) }
        if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET.toLong()) {
            val end = if (dataSpec.length != C.LENGTH_UNSET.toLong()) (dataSpec.position + dataSpec.length - 1).toString() else ""
            builder.header("Range", "bytes=${dataSpec.position}-$end")
        }
        val call = callFactory.newCall(builder.build())
        // Errors from the call pass through unchanged here, whereas the library's OkHttpDataSource
        // wraps them in HttpDataSource.HttpDataSourceException.
        val resp = call.execute()
        response = resp
        val body = resp.body
        if (!resp.isSuccessful || body == null) {
            val code = resp.code
            closeQuietly()
            // A bad status or a missing body is a plain IOException here, where the library throws
            // HttpDataSource.InvalidResponseCodeException carrying the code and headers.
            throw IOException("HTTP $code for ${dataSpec.uri}")
        }
        val input = body.byteStream()
        stream = input
        // 200 instead of 206 means the whole file came back: skip to the position ourselves.
        val skip = if (resp.code == 200 && dataSpec.position != 0L) dataSpec.position else 0L
        skipFully(input, skip)
        val contentLength = body.contentLength()
        bytesRemaining = when {
            dataSpec.length != C.LENGTH_UNSET.toLong() -> dataSpec.length
            contentLength != -1L -> contentLength - skip
            else -> C.LENGTH_UNSET.toLong()
        }
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(buffer: ByteArray, offset: Int, readLength: Int): Int {
        if (readLength == 0) return 0
        if (bytesRemaining == 0L) return C.RESULT_END_OF_INPUT
        val toRead = if (bytesRemaining == C.LENGTH_UNSET.toLong()) readLength else minOf(readLength.toLong(), bytesRemaining).toInt()
        val read = stream?.read(buffer, offset, toRead) ?: return C.RESULT_END_OF_INPUT
        if (read == -1) return C.RESULT_END_OF_INPUT
        if (bytesRemaining != C.LENGTH_UNSET.toLong()) bytesRemaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun getResponseHeaders(): Map<String, List<String>> = response?.headers?.toMultimap() ?: emptyMap()

    override fun close() {
        if (opened) {
            opened = false
            transferEnded()
        }
        closeQuietly()
        uri = null
    }

    private fun closeQuietly() {
        try {
            stream?.close()
        } catch (e: IOException) {
            // Nothing left to read anyway.
        }
        response?.close()
        stream = null
        response = null
    }

    private fun skipFully(input: InputStream, count: Long) {
        var left = count
        val scratch = ByteArray(8192)
        while (left > 0) {
            val read = input.read(scratch, 0, minOf(left, scratch.size.toLong()).toInt())
            if (read == -1) throw IOException("End of stream while skipping")
            left -= read
        }
    }
}
