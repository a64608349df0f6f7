// Stands in for the WeChat OpenSDK's BaseReq (the SDK is not served): the base of requests sent
// to WeChat.
package com.tencent.mm.opensdk.modelbase

abstract class BaseReq {
    @JvmField
    var transaction: String? = null

    abstract fun checkArgs(): Boolean
}
