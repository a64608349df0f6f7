// Stands in for the WeChat OpenSDK's IWXAPI (the SDK is not served): the handle requests go
// through.
package com.tencent.mm.opensdk.openapi

import com.tencent.mm.opensdk.modelbase.BaseReq

interface IWXAPI {
    fun registerApp(appId: String?): Boolean
    fun sendReq(req: BaseReq): Boolean
}
