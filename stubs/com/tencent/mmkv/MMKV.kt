// Stands in for Tencent's MMKV (com.tencent.mmkv.MMKV), a native key-value store with no JVM build:
// a small replacement over SharedPreferences, one preferences file per MMKV id, with the members the app calls.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences

/**
 * Each id's values go to the SharedPreferences file "mmkv_" plus the id, not to MMKV's native
 * memory-mapped files. initialize returns nothing here, where MMKV returns its root directory.
 */
class MMKV private constructor(private val prefs: SharedPreferences) {

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context) {
            this.context = context.applicationContext ?: context
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = mmkvWithID("mmkv.default")

        @JvmStatic
        fun mmkvWithID(mmapID: String): MMKV {
            val context = context ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
            return MMKV(context.getSharedPreferences("mmkv_$mmapID", Context.MODE_PRIVATE))
        }
    }

    fun encode(key: String, value: String?): Boolean = prefs.edit().putString(key, value).commit()

    fun encode(key: String, value: Boolean): Boolean = prefs.edit().putBoolean(key, value).commit()

    fun encode(key: String, value: Int): Boolean = prefs.edit().putInt(key, value).commit()

    fun encode(key: String, value: Long): Boolean = prefs.edit().putLong(key, value).commit()

    fun decodeString(key: String): String? = prefs.getString(key, null)

    fun decodeString(key: String, defaultValue: String): String = prefs.getString(key, null) ?: defaultValue

    fun decodeBool(key: String): Boolean = prefs.getBoolean(key, false)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }
}
