package com.velrito.wittyedu.common.ext

import android.content.ContentValues
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.velrito.wittyedu.common.util.DispatchQueue
import java.io.File
import java.io.IOException

/**
 * Loads a URL or a local path (a local video gives a frame); null clears the view.
 */
fun ImageView.loadImage(url: String?) {
    Glide.with(this).load(url).into(this)
}

/**
 * Loads an avatar, cropped to a circle unless [circle] is false.
 */
fun ImageView.loadImageForAvatar(url: String?, circle: Boolean = true) {
    Glide.with(this).load(url).let { if (circle) it.circleCrop() else it }.into(this)
}

fun ImageView.loadImageFromResource(@DrawableRes res: Int) {
    Glide.with(this).load(res).into(this)
}

/**
 * Copies the image or video at this path into the system gallery, off the main thread.
 * [completion] runs on the main thread with (success, error text).
 */
fun String.savePhoto(completion: (Boolean, String?) -> Unit) {
    val source = File(this)
    DispatchQueue.global.postRunnable {
        val error = try {
            copyToGallery(source)
            null
        } catch (e: Exception) {
            e.message ?: "保存失败"
        }
        DispatchQueue.main.post { completion(error == null, error) }
    }
}

private fun copyToGallery(source: File) {
    if (!source.isFile) throw IOException("文件不存在")
    val video = source.path.isVideo()
    val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(source.extension.lowercase())
        ?: if (video) "video/mp4" else "image/jpeg"
    val resolver = appContext.contentResolver
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val collection = if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, source.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES)
        }
        val uri = resolver.insert(collection, values) ?: throw IOException("无法写入相册")
        val output = resolver.openOutputStream(uri) ?: throw IOException("无法写入相册")
        output.use { out -> source.inputStream().use { it.copyTo(out) } }
    } else {
        @Suppress("DEPRECATION")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
        dir.mkdirs()
        val target = source.copyTo(File(dir, source.name), overwrite = true)
        MediaScannerConnection.scanFile(appContext, arrayOf(target.absolutePath), arrayOf(mime), null)
    }
}
