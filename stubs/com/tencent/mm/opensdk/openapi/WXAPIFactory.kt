// Stands in for the WeChat OpenSDK's WXAPIFactory (the SDK is not served). A plain stand-in: no
// WeChat app is reached; a valid request is kept as the last one sent and reported as sent.
package com.tencent.mm.opensdk.openapi

import android.content.Context

import com.tencent.mm.opensdk.modelbase.BaseReq

object WXAPIFactory {

    /** The last request handed over, for whoever wants to see what would have gone to WeChat. */
    @Volatile
    @JvmStatic
    var lastRequest: BaseReq? = null
        private set

    @JvmStatic
    fun createWXAPI(context: Context, appId: String?, checkSignature: Boolean = false): IWXAPI = object : IWXAPI {
        override fun registerApp(appId: String?): Boolean = true

        override fun sendReq(req: BaseReq): Boolean {
            if (!req.checkArgs()) return false
            lastRequest = req
            return true
        }
    }
}
