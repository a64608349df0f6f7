package com.velrito.wittyedu.common.ext

import android.content.Context
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.util.Locale

/**
 * The app's temp folder (files/temp), created on demand. Shared with the camera through the
 * FileProvider.
 */
fun getTempDir(context: Context): File = File(context.filesDir, "temp").apply { mkdirs() }

/**
 * Path of [name] inside the temp folder.
 */
fun tempPathForName(name: String): String = File(getTempDir(appContext), name).absolutePath

/**
 * The folder of one account (files/account/{id}), created on demand.
 */
fun Context.getAccountDir(id: String): File = File(filesDir, "account/$id").apply { mkdirs() }

/**
 * Bytes of all files below [file], or its own size for a file.
 */
fun getFolderSize(file: File): Long = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }

/**
 * Bytes as text, e.g. "512B", "1.50KB", "2.00MB", "1.20GB".
 */
fun getFormatSize(size: Long): String {
    if (size < 1024) return "${size}B"
    val units = arrayOf("KB", "MB", "GB", "TB")
    var value = size / 1024.0
    var unit = 0
    while (value >= 1024 && unit < units.size - 1) {
        value /= 1024
        unit++
    }
    return String.format(Locale.US, "%.2f%s", value, units[unit])
}

/**
 * A content URI through the app's FileProvider on Android N and later, a file URI before.
 */
val File.compatUri: Uri
    get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        FileProvider.getUriForFile(appContext, "${appContext.packageName}.fileprovider", this)
    } else {
        Uri.fromFile(this)
    }
