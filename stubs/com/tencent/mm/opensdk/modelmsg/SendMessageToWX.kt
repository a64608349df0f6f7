// Stands in for the WeChat OpenSDK's SendMessageToWX (the SDK is not served): the request that
// shares a message to a chat or the timeline.
package com.tencent.mm.opensdk.modelmsg

import com.tencent.mm.opensdk.modelbase.BaseReq

class SendMessageToWX {

    class Req : BaseReq() {
        @JvmField
        var message: WXMediaMessage? = null

        @JvmField
        var scene: Int = WXSceneSession

        override fun checkArgs(): Boolean = message?.checkArgs() == true

        companion object {
            const val WXSceneSession = 0
            const val WXSceneTimeline = 1
        }
    }
}
