/*
 * Runs the media uploader and downloader against the stub server. The upload test first puts block
 * 0 on the server and saves an Upload record that marks block 0 as sent. It then expects
 * uploadMedia to finish the remaining blocks and the downloaded file to match every byte. A second
 * upload of the same file must return the same URL. The lesson test waits on prepareLesson's
 * callback and checks that a ware file landed in the lesson folder.
 */
package com.velrito.wittyedu.manager

import com.velrito.wittyedu.manager.media.MediaDownloader
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.manager.media.defaultRetryUntil
import com.velrito.wittyedu.model.AppBoxStore
import com.velrito.wittyedu.model.course.folderPath
import com.velrito.wittyedu.model.media.Upload
import com.velrito.wittyedu.net.http.response.UploadResultModel
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MediaTest : ServerTest() {

    /**
     * Two full blocks plus 100 bytes, so the file splits into 3 blocks with a short last one,
     * which matches blockCount = 3 below.
     */
    private val bytes = ByteArray(MediaUploader.BLOCK_SIZE * 2 + 100) { (it % 251).toByte() }

    /**
     * The result is read as soon as downloadMedia returns, with no await, so this relies on the
     * callback having run by then; a non-null error fails the test.
     */
    private fun download(url: String): ByteArray {
        var file: File? = null
        var error: String? = null
        MediaDownloader.INSTANCE.downloadMedia(url, {}) { f, e -> file = f; error = e }
        assertEquals(null, error)
        return file!!.readBytes()
    }

    @Test
    fun anUploadGoesOnFromItsStoredBlock() {
        val account = signIn()
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "talk.mp4").apply { writeBytes(bytes) }
        val server = "http://127.0.0.1:" + System.getProperty("wittyedu.api")!!.substringAfterLast(':').trimEnd('/') + "/upload"
        // the first block went up before the app stopped
        OkHttpClient().newCall(Request.Builder().url("$server/block?uuid=cut-off&idx=0")
            .post(bytes.copyOf(MediaUploader.BLOCK_SIZE).toRequestBody()).build()).execute().close()
        val digest = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        // currentBlock = 1 and successBlocks naming block 0 agree with the single block posted
        // above, so only blocks 1 and 2 are left to send.
        AppBoxStore.get().boxFor(Upload::class.java).put(Upload(userId = account.id, uuid = "cut-off", path = file.absolutePath,
            ext = "mp4", digest = digest, uploadServer = server, blockCount = 3, currentBlock = 1, fileLength = bytes.size.toLong(),
            blockSize = MediaUploader.BLOCK_SIZE, successBlocks = "[\"cut-off_0\"]"))

        var result: UploadResultModel? = null
        MediaUploader.INSTANCE.uploadMedia(file, defaultRetryUntil, null, null) { model, _ -> result = model }

        val url = result!!.getDownloadUrl()!!
        assertTrue(url, url.endsWith("/cut-off.mp4"))
        assertArrayEquals(bytes, download(url))
        // a file already up gives its URL again without another upload
        var again: UploadResultModel? = null
        MediaUploader.INSTANCE.uploadMedia(file, defaultRetryUntil, null, null) { model, _ -> again = model }
        assertEquals(url, again!!.getDownloadUrl())
    }

    @Test
    fun aLessonsWareIsFetchedIntoItsFolder() {
        signIn()
        val lesson = lesson("lesson-1")
        var failed: Int? = null
        // The callback's Int is expected to be 0 once the ware is fetched.
        MediaDownloader.INSTANCE.prepareLesson(lesson) { failed = it }
        await { failed != null }

        assertEquals(0, failed)
        assertTrue(File(lesson.folderPath, "ware-2.png").length() > 0)
    }
}
