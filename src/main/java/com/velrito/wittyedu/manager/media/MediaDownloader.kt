package com.velrito.wittyedu.manager.media

import com.velrito.wittyedu.common.ext.appContext
import com.velrito.wittyedu.common.ext.getTempDir
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.course.folderPath
import com.velrito.wittyedu.model.course.getServerWareMedias
import com.velrito.wittyedu.net.OkHttpFactory
import okhttp3.Request
import java.io.File
import java.util.UUID

/**
 * 媒体下载: media from their URLs to local files, over OkHttpFactory's media client.
 */
class MediaDownloader private constructor() {

    companion object {
        val INSTANCE = MediaDownloader()
    }

    private val queue = DispatchQueue("MediaDownloader")

    /**
     * Downloads [url] to a new file (no extension) in the temp folder, on this thread; [progress] gets the
     * percent done when the length is known, then [completion] gets the file or an error text.
     */
    fun downloadMedia(url: String, progress: (Int) -> Unit, completion: (file: File?, error: String?) -> Unit) {
        val file = File(getTempDir(appContext), UUID.randomUUID().toString())
        val error = download(url, file, progress)
        if (error == null) completion(file, null) else completion(null, error)
    }

    /**
     * Puts the lesson's courseware into the lesson's folder as `<id>.<ext>` (getLocalWareMedias reads them
     * there), on a background queue, skipping files already there; [completion] gets how many failed.
     */
    fun prepareLesson(lesson: LessonModel, completion: (failed: Int) -> Unit) {
        queue.postRunnable {
            val folder = File(lesson.folderPath).apply { mkdirs() }
            var failed = 0
            lesson.getServerWareMedias().forEach { media ->
                val target = File(folder, "${media.id}.${media.ext}")
                if (target.isFile && target.length() > 0) return@forEach
                val url = if (media.type == 3) media.video else media.image
                val temp = File(folder, "${media.id}.download")
                if (url.isNullOrEmpty() || download(url, temp) {} != null || !temp.renameTo(target)) {
                    temp.delete()
                    failed++
                }
            }
            completion(failed)
        }
    }

    private fun download(url: String, file: File, progress: (Int) -> Unit): String? = try {
        OkHttpFactory.imageClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            val body = response.body
            if (!response.isSuccessful || body == null) return@use "下载失败(${response.code})"
            val total = body.contentLength()
            body.byteStream().use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    var done = 0L
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (total > 0) progress((done * 100 / total).toInt())
                    }
                }
            }
            null
        }
    } catch (e: Exception) {
        file.delete()
        "下载失败"
    }
}
