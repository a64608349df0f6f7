// Stands in for Huawei Mobile Services' push token source (com.huawei.hms.aaid), which Maven Central does not
// serve: a plain stand-in that gives no token.
package com.huawei.hms.aaid

import android.content.Context
import com.huawei.hms.common.ApiException

class HmsInstanceId private constructor() {

    companion object {
        @JvmStatic
        fun getInstance(context: Context): HmsInstanceId = HmsInstanceId()
    }

    @Throws(ApiException::class)
    fun getToken(appId: String?, scope: String?): String? = null
}
