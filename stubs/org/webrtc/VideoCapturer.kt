// Stands in for WebRTC's capturer interfaces (org.webrtc VideoCapturer, CameraVideoCapturer, CapturerObserver):
// the engine is native and loads on no JVM.
package org.webrtc

interface CapturerObserver

interface VideoCapturer {
    val isScreencast: Boolean

    fun initialize(surfaceTextureHelper: SurfaceTextureHelper, applicationContext: android.content.Context, capturerObserver: CapturerObserver)

    fun startCapture(width: Int, height: Int, framerate: Int)

    fun stopCapture()

    fun dispose()
}

interface CameraVideoCapturer : VideoCapturer {
    interface CameraSwitchHandler

    fun switchCamera(switchEventsHandler: CameraSwitchHandler?)
}
