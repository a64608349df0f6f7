// Stands in for the WeChat OpenSDK's WXMediaMessage (the SDK is not served): the shared item with
// its title, description and thumbnail.
package com.tencent.mm.opensdk.modelmsg

class WXMediaMessage(@JvmField var mediaObject: IMediaObject? = null) {

    interface IMediaObject {
        fun checkArgs(): Boolean
    }

    @JvmField
    var title: String? = null

    @JvmField
    var description: String? = null

    @JvmField
    var thumbData: ByteArray? = null

    fun checkArgs(): Boolean = mediaObject?.checkArgs() == true && (thumbData?.size ?: 0) <= 64 * 1024
}
