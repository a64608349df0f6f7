// Stands in for WebRTC's Android rendering classes (org.webrtc EglBase, SurfaceViewRenderer, RendererCommon,
// VideoSink, SurfaceTextureHelper): the engine is native and loads on no JVM. No frames are drawn; the
// renderer is a plain SurfaceView so layouts can hold it.
package org.webrtc

class EglBase private constructor() {
    interface Context

    val eglBaseContext: Context = object : Context {}

    fun release() {}

    companion object {
        fun create() = EglBase()
    }
}

interface VideoSink

class RendererCommon {
    enum class ScalingType { SCALE_ASPECT_FIT, SCALE_ASPECT_FILL, SCALE_ASPECT_BALANCED }

    interface RendererEvents
}

open class SurfaceViewRenderer(context: android.content.Context) : android.view.SurfaceView(context), VideoSink {
    fun init(sharedContext: EglBase.Context?, rendererEvents: RendererCommon.RendererEvents?) {}

    fun setScalingType(scalingType: RendererCommon.ScalingType) {}

    fun setEnableHardwareScaler(enabled: Boolean) {}

    fun setMirror(mirror: Boolean) {}

    fun release() {}
}

class SurfaceTextureHelper private constructor() {
    fun dispose() {}

    companion object {
        fun create(threadName: String, sharedContext: EglBase.Context?) = SurfaceTextureHelper()
    }
}
