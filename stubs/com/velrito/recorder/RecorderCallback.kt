// Stands in for the maker's camera and beauty recorder module (com.velrito.recorder.RecorderCallback): what a
// BeautyRecorder reports to the screen using it. Calls come on the main thread.
package com.velrito.recorder

import android.util.Size

interface RecorderCallback {
    fun onRecordSuccess(path: String?)
    fun onRecordError(e: Throwable)
    fun onLowQuality(size: Size)
    fun onAudioInitializeError(e: Throwable)
    fun onCameraOpened()
    fun onCameraClosed()
    fun onCameraError(e: Throwable)
}
