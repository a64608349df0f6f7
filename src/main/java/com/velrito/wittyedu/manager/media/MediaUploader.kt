/*
 * Both uploadMedia calls run upload, which finds or creates the Upload row, fetches the server
 * once, sends the blocks still missing and then merges them. Each network step runs inside retry.
 * sendBlock and merge go through call, which turns transport, parse and envelope failures into
 * ApiError so that retry can catch them. Other exceptions, such as an IOException from md5 or from
 * a block read, skip retry and reach uploadMedia's generic catch. The Upload row is the only state
 * kept between calls, and a Gson instance is shared.
 */
package com.velrito.wittyedu.manager.media

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.AppBoxStore
import com.velrito.wittyedu.model.media.Upload
import com.velrito.wittyedu.model.media.UploadModel
import com.velrito.wittyedu.model.media.Upload_
import com.velrito.wittyedu.net.OkHttpFactory
import com.velrito.wittyedu.net.http.ApiError
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.response.ApiResponse
import com.velrito.wittyedu.net.http.response.BlockUploadModel
import com.velrito.wittyedu.net.http.response.UploadResult
import com.velrito.wittyedu.net.http.response.UploadResultModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Decides, from a failed try and the number of tries so far, when to give up.
 */
typealias RetryUntil = (error: ApiError, times: Int) -> Boolean

/**
 * The rule gives up at the third failure, so an action runs at most three times.
 */
val defaultRetryUntil: RetryUntil = { _, times -> times >= 3 }

/**
 * 媒体上传: a file goes to the upload server in blocks and comes back as a download URL.
 * - the upload router (ApiService.getUploadUrl) names the upload server;
 * - each block: POST `<server>/block?uuid=&idx=` with the block's bytes → `{idx, blockName}`;
 * - then POST `<server>/merge?uuid=&ext=&blockCount=` with `{digest, fileLength, blocks: [blockName, ...]}` →
 *   `{original: {downloadUrl}}`.
 * Replies come in the API envelope. The state is kept in the ObjectBox Upload table after every block, keyed by
 * account, path and MD5, so an upload cut off goes on from the next block, and a file already uploaded gives its
 * URL at once. Each step is tried again, [interval] seconds apart, until the retry rule gives up.
 * The calls block their thread and call completion exactly once before they return: call them off the main thread.
 */
class MediaUploader private constructor() {

    companion object {
        val INSTANCE = MediaUploader()

        /**
         * A file of 2621440 bytes gives blockCount (2621440 + 1048575) / 1048576 = 3, and its last
         * block holds 524288 bytes.
         */
        const val BLOCK_SIZE = 1024 * 1024
    }

    private val gson = Gson()

    fun uploadMedia(
        file: File,
        retryUntil: RetryUntil = defaultRetryUntil,
        interval: Long? = null,
        progress: ((Int) -> Unit)? = null,
        completion: (UploadResultModel?, String?) -> Unit
    ) {
        // A null interval means 1 s. An ApiError gives its own localized text, and any other
        // failure gives the UNKNOWN text.
        val url = try {
            upload(file, file.extension.lowercase(), retryUntil, interval ?: 1L, progress)
        } catch (e: ApiError) {
            completion(null, e.localizedDescription)
            return
        } catch (e: Exception) {
            completion(null, ApiError.UNKNOWN.localizedDescription)
            return
        }
        // The URL is wrapped as original.downloadUrl, so callers read it as they would a server
        // reply.
        completion(UploadResultModel().also { it.original = UploadResult().also { result -> result.downloadUrl = url } }, null)
    }

    /**
     * A video sends its cover (coverPath) after it: big is the video's URL, small the cover's. The net media
     * handed back carries the media's facts and its identifer as id.
     */
    fun uploadMedia(
        media: MediaModel,
        retryUntil: RetryUntil = defaultRetryUntil,
        interval: Long = 1L,
        completion: (success: Boolean, big: String, small: String, path: String?, netMedia: NetMediaModel) -> Unit
    ) {
        val netMedia = IDNetMediaModel().also {
            // An empty identifer gets a fresh random id, so even a failed call hands back a net
            // media that has an id.
            it.id = media.identifer.ifEmpty { UUID.randomUUID().toString() }
            it.type = media.type
            it.ext = media.ext
            it.width = media.width
            it.height = media.height
            it.duration = media.duration
            it.fileSize = media.fileSize
        }
        val big: String
        var small = ""
        try {
            big = upload(File(media.filePath), media.ext, retryUntil, interval, null)
            // A cover is sent only for a video that has a coverPath. If the cover fails, the whole
            // call fails, but the video's URL is already saved in its row, and the next try gets
            // it at once.
            if (media.type == 3 && media.coverPath.isNotEmpty()) {
                val cover = File(media.coverPath)
                small = upload(cover, cover.extension.lowercase(), retryUntil, interval, null)
            }
        } catch (e: ApiError) {
            // Both failure paths give the same empty URLs, so the caller cannot tell the kinds of
            // error apart.
            completion(false, "", "", media.filePath, netMedia)
            return
        } catch (e: Exception) {
            completion(false, "", "", media.filePath, netMedia)
            return
        }
        if (media.type == 3) {
            netMedia.video = big
            // The image is empty when a video has no cover.
            netMedia.image = small
        } else {
            netMedia.image = big
        }
        completion(true, big, small, media.filePath, netMedia)
    }

    private fun upload(file: File, ext: String, retryUntil: RetryUntil, interval: Long, progress: ((Int) -> Unit)?): String {
        if (!file.isFile) throw ApiError.FILE_NOT_EXIST
        // Without a signed-in account the key uses an empty user id.
        val userId = accountManager.currentAccount?.id ?: ""
        val path = file.absolutePath
        // The whole file is hashed before the lookup. A file changed at the same path gets a new
        // row and starts again from block 0.
        val digest = md5(file)
        val box = AppBoxStore.get().boxFor(Upload::class.java)
        val entity = box.query()
            .equal(Upload_.userId, userId)
            .equal(Upload_.path, path)
            .equal(Upload_.digest, digest)
            .build().findFirst()
            ?: Upload(
                userId = userId,
                uuid = UUID.randomUUID().toString(),
                path = path,
                ext = ext,
                digest = digest,
                fileLength = file.length(),
                blockSize = BLOCK_SIZE,
                blockCount = maxOf(1, ((file.length() + BLOCK_SIZE - 1) / BLOCK_SIZE).toInt())
            )
        // A row that already has a URL returns at once, with no network call and no progress.
        entity.url?.takeIf { it.isNotEmpty() }?.let { return it }

        val task = UploadModel(entity, file)
        // The server is fetched once per row and saved, so a resumed upload sends its blocks to
        // the same server.
        if (entity.uploadServer.isNullOrEmpty()) {
            entity.uploadServer = retry(retryUntil, interval) { uploadServer() }
            box.put(entity)
        }
        // The names of the blocks already sent are restored from JSON, so merge gets every name in
        // order.
        val blocks = entity.successBlocks?.let { gson.fromJson<ArrayList<String>>(it, object : TypeToken<ArrayList<String>>() {}.type) }
            ?: ArrayList()
        // The loop starts at the saved currentBlock. The row is saved after each block, so a crash
        // before put only sends that one block again.
        for (idx in entity.currentBlock until entity.blockCount) {
            val block = retry(retryUntil, interval) { sendBlock(task, idx) }
            blocks.add(block.blockName)
            entity.successBlocks = gson.toJson(blocks)
            entity.currentBlock = idx + 1
            box.put(entity)
            // Progress counts blocks: with 3 blocks it reports 33, 66 and 100. Nothing is reported
            // if every block was already sent.
            progress?.invoke(entity.currentBlock * 100 / entity.blockCount)
        }
        val url = retry(retryUntil, interval) { merge(task, blocks) }
        entity.url = url
        box.put(entity)
        return url
    }

    /**
     * Only ApiError is caught here, and any other exception leaves at once. A zero or negative
     * interval retries without waiting. When the rule gives up, the last error is rethrown.
     */
    private fun <T> retry(retryUntil: RetryUntil, interval: Long, action: () -> T): T {
        var times = 0
        while (true) {
            try {
                return action()
            } catch (e: ApiError) {
                times++
                if (retryUntil(e, times)) throw e
                if (interval > 0) TimeUnit.SECONDS.sleep(interval)
            }
        }
    }

    private fun uploadServer(): String {
        val body = try {
            // A transport failure, a null body, a failed envelope or empty data all become
            // URL_ERROR.
            ApiHelper.INSTANCE.service.getUploadUrl().execute().body()
        } catch (e: Exception) {
            throw ApiError.URL_ERROR
        }
        return body?.takeIf { it.success }?.data?.takeIf { it.isNotEmpty() } ?: throw ApiError.URL_ERROR
    }

    private fun sendBlock(task: UploadModel, idx: Int): BlockUploadModel {
        val entity = task.entity
        // Example: block 2 of a 2621440-byte file starts at 2097152 and is 524288 bytes long. For
        // an empty file the length is coerced to 0, so block 0 is sent with no bytes.
        val start = idx.toLong() * entity.blockSize
        val length = minOf(entity.blockSize.toLong(), entity.fileLength - start).coerceAtLeast(0).toInt()
        val bytes = ByteArray(length)
        RandomAccessFile(task.file, "r").use {
            it.seek(start)
            it.readFully(bytes)
        }
        // uploadServer is set before any block is sent. Trimming the slash keeps the path
        // single-slashed.
        val url = "${entity.uploadServer!!.trimEnd('/')}/block?uuid=${entity.uuid}&idx=$idx"
        val request = Request.Builder().url(url).post(bytes.toRequestBody("application/octet-stream".toMediaType())).build()
        val block = call<BlockUploadModel>(request, object : TypeToken<ApiResponse<BlockUploadModel>>() {})
        // The reply must pass isSuccess for this task and echo the same idx; otherwise
        // RESPONSE_ERROR makes retry send the block again.
        if (!block.isSuccess(task) || block.idx != idx) throw ApiError.RESPONSE_ERROR
        return block
    }

    private fun merge(task: UploadModel, blocks: List<String>): String {
        val entity = task.entity
        val body = mapOf("digest" to entity.digest, "fileLength" to entity.fileLength, "blocks" to blocks)
        val url = "${entity.uploadServer!!.trimEnd('/')}/merge?uuid=${entity.uuid}&ext=${entity.ext}&blockCount=${entity.blockCount}"
        val request = Request.Builder().url(url)
            .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        val result = call<UploadResultModel>(request, object : TypeToken<ApiResponse<UploadResultModel>>() {})
        // A null or empty download URL counts as a failed merge, so it is retried.
        return result.getDownloadUrl()?.takeIf { it.isNotEmpty() } ?: throw ApiError.RESPONSE_ERROR
    }

    /**
     * The HTTP status is not checked, and the body is parsed as it is. A transport failure or null
     * body gives SERVER_ERROR, bad JSON gives ENCODE_ERROR, a failed envelope gives the server's
     * error or UNKNOWN, and missing data gives RESPONSE_ERROR.
     */
    private fun <T> call(request: Request, type: TypeToken<ApiResponse<T>>): T {
        val text = try {
            OkHttpFactory.apiClient.newCall(request).execute().use { it.body?.string() }
        } catch (e: Exception) {
            throw ApiError.SERVER_ERROR
        } ?: throw ApiError.SERVER_ERROR
        val response: ApiResponse<T> = try {
            // The anonymous TypeToken subclass keeps the generic element type at run time, so data
            // parses as T.
            gson.fromJson<ApiResponse<T>>(text, type.type)
        } catch (e: Exception) {
            throw ApiError.ENCODE_ERROR
        } ?: throw ApiError.ENCODE_ERROR
        if (!response.success) throw ApiError.createError(response.status, response.msg ?: "") ?: ApiError.UNKNOWN
        return response.data ?: throw ApiError.RESPONSE_ERROR
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" formats a negative Byte as unsigned, so the digest is always 32 lowercase hex
        // characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
