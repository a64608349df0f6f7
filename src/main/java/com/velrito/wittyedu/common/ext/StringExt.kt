package com.velrito.wittyedu.common.ext

import java.io.File

private val MOBILE = Regex("^1[3-9]\\d{9}$")
private val URL = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
private val VIDEO_EXTENSIONS = setOf("mp4", "m4v", "3gp", "3g2", "mov", "avi", "mkv", "flv", "wmv", "webm", "mpeg", "mpg", "ts")

/**
 * The text trimmed; null stays null.
 */
fun String?.clean(): String? = this?.trim()

/**
 * An 11-digit mainland mobile number.
 */
fun String.isMobile(): Boolean = MOBILE.matches(this)

fun String.isUrl(): Boolean = URL.matches(trim())

/**
 * Judged by the file extension of the path or URL.
 */
fun String.isVideo(): Boolean =
    substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase() in VIDEO_EXTENSIONS

/**
 * The path names an existing file.
 */
fun String.hasFile(): Boolean = File(this).isFile
