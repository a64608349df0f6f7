// Stands in for Huawei AppGallery Connect's config (com.huawei.agconnect.config), which Maven Central does not
// serve: a plain stand-in that holds no configuration, so every value is null.
package com.huawei.agconnect.config

import android.content.Context

class AGConnectServicesConfig private constructor() {

    companion object {
        @JvmStatic
        fun fromContext(context: Context): AGConnectServicesConfig = AGConnectServicesConfig()
    }

    fun getString(path: String): String? = null
}
