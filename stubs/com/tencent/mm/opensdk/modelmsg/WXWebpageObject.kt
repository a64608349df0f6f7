// Stands in for the WeChat OpenSDK's WXWebpageObject (the SDK is not served): a web page to share.
package com.tencent.mm.opensdk.modelmsg

class WXWebpageObject(@JvmField var webpageUrl: String? = null) : WXMediaMessage.IMediaObject {
    override fun checkArgs(): Boolean = !webpageUrl.isNullOrEmpty() && webpageUrl!!.length <= 10 * 1024
}
