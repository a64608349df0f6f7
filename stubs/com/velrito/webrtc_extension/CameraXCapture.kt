// Stands in for the maker's com.velrito.webrtc_extension.CameraXCapture (a CameraX camera capturer for WebRTC
// with beauty filters), which can't be had. It keeps the chosen camera and the beauty levels; no frames are
// captured.
package com.velrito.webrtc_extension

import android.content.Context
import org.webrtc.CameraVideoCapturer
import org.webrtc.CapturerObserver
import org.webrtc.SurfaceTextureHelper

class CameraXCapture(context: Context) : CameraVideoCapturer {
    var isFrontCamera = true
        private set
    var isCapturing = false
        private set
    var bufferingLevel = 0f
        private set
    var whiteningLevel = 0f
        private set

    override val isScreencast = false

    override fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: Context, capturerObserver: CapturerObserver) {}

    override fun startCapture(width: Int, height: Int, framerate: Int) {
        isCapturing = true
    }

    override fun stopCapture() {
        isCapturing = false
    }

    override fun dispose() {
        isCapturing = false
    }

    override fun switchCamera(switchEventsHandler: CameraVideoCapturer.CameraSwitchHandler?) {
        isFrontCamera = !isFrontCamera
    }

    fun setBufferingLevel(level: Float) {
        bufferingLevel = level
    }

    fun setWhiteningLevel(level: Float) {
        whiteningLevel = level
    }
}
