package com.velrito.wittyedu.view.common.share

import android.app.Activity
import android.graphics.Bitmap

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.ByteArrayOutputStream

/**
 * Shares a web page to WeChat: title, description and an optional thumbnail.
 */
class ShareTools(private val activity: Activity) {

    private val api by lazy { WXAPIFactory.createWXAPI(activity, WECHAT_APP_ID, true) }

    fun share(url: String, title: String, description: String, thumb: Bitmap?, platform: SharePlatform) {
        val message = WXMediaMessage(WXWebpageObject(url)).apply {
            this.title = title
            this.description = description
            if (thumb != null) thumbData = compress(thumb)
        }
        val req = SendMessageToWX.Req().apply {
            transaction = "webpage${System.currentTimeMillis()}"
            this.message = message
            scene = when (platform) {
                SharePlatform.WECHAT -> SendMessageToWX.Req.WXSceneSession
                SharePlatform.TIMELINE -> SendMessageToWX.Req.WXSceneTimeline
            }
        }
        api.registerApp(WECHAT_APP_ID)
        api.sendReq(req)
    }

    /**
     * WeChat refuses thumbnails over 32 KB, so the JPEG quality steps down until it fits.
     */
    private fun compress(bitmap: Bitmap): ByteArray {
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            val bytes = out.toByteArray()
            if (bytes.size <= MAX_THUMB_BYTES || quality <= 10) return bytes
            quality -= 10
        }
    }

    private companion object {
        /** The app id WeChat issues for this app; it is not part of the code. */
        const val WECHAT_APP_ID = ""
        const val MAX_THUMB_BYTES = 32 * 1024
    }
}
