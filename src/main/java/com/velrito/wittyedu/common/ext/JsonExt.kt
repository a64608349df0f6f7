/*
 * Wraps one shared Gson for writing any value as JSON text or a tree and for reading it back by
 * class or TypeToken, every read catching exceptions and returning null.
 */
package com.velrito.wittyedu.common.ext

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

private val gson = Gson()

fun Any?.toJson(): String = gson.toJson(this)

fun Any.toJsonTree(): JsonElement = gson.toJsonTree(this)

/**
 * Parses the JSON text; null for empty text or on any parse failure.
 */
private fun <T> parse(json: String, type: Type): T? = try {
    gson.fromJson<T>(json, type)
} catch (e: Exception) {
    null
}

fun <T> String.fromJson(clazz: Class<T>): T? = parse(this, clazz)

fun <T> String.fromJson(type: TypeToken<T>): T? = parse(this, type.type)

/**
 * The anonymous TypeToken subclass keeps reified generic arguments, so List<Foo> parses as
 * List<Foo>.
 */
inline fun <reified T> String.fromJson(): T? = fromJson(object : TypeToken<T>() {})

fun <T> JsonElement.fromJson(clazz: Class<T>): T? = try {
    gson.fromJson(this, clazz)
} catch (e: Exception) {
    null
}
