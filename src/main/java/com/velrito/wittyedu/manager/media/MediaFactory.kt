/*
 * Both builders go through create, which fills path, type, lowercased extension and byte length,
 * and then add the picture size. A video's size and length come from MediaMetadataRetriever, and
 * an image's size from a bounds-only decode.
 */
package com.velrito.wittyedu.manager.media

import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import java.io.File

/**
 * Builds a MediaModel from a local file: type, extension, size, and the picture size (and length of a video)
 * read from the file; what cannot be read stays 0.
 */
object MediaFactory {

    /**
     * Any failure in setDataSource or extraction is swallowed and leaves the fields at 0. The
     * retriever is released in every case, and a failure to release is ignored.
     */
    fun createForVideo(path: String): MediaModel = create(path, 3).apply {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(path)
            width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)?.toIntOrNull() ?: 0
            height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull() ?: 0
            // The key gives milliseconds, and integer division drops the rest: 61999 ms becomes 61
            // s.
            duration = ((retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L) / 1000).toInt()
        } catch (e: Exception) {
        } finally {
            runCatching { retriever.release() }
        }
    }

    fun createForImage(path: String): MediaModel = create(path, 1).apply {
        // Only the header is read, so no pixels are decoded. When decoding fails the out sizes are
        // -1, and coerceAtLeast(0) turns them into 0.
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, options)
        width = options.outWidth.coerceAtLeast(0)
        height = options.outHeight.coerceAtLeast(0)
    }

    private fun create(path: String, type: Int): MediaModel = MediaModel().also {
        val file = File(path)
        it.filePath = path
        it.type = type
        // A missing file gives length 0, and a name without a dot gives an empty extension.
        it.ext = file.extension.lowercase()
        it.fileSize = file.length()
    }
}
