// Stands in for the maker's camera and beauty recorder (com.velrito.recorder.BeautyRecorder), a device: no camera
// or microphone is read. Once set up on a camera it draws a plain frame, through the beauty filter, on the preview
// surface; a recording writes a real video file (Motion-JPEG AVI, no sound track) of that frame for the time
// recorded, and the frame as a JPEG cover when asked. The beauty levels are kept in the filter.
package com.velrito.recorder

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

/**
 * [beautyLevel] is the starting smoothing and whitening level; recordings go to [outputDir] (the cache dir when
 * null); frames are [frameSize], a quarter of the camera size when null. The camera is bound to [context]'s
 * lifecycle when it is a LifecycleOwner.
 */
class BeautyRecorder(
    private val context: Context,
    private val callback: RecorderCallback,
    filterFactory: FilterFactory,
    beautyLevel: Float,
    private val outputDir: File?,
    private val frameSize: Size? = null
) {
    val filter: BeautyFilter = filterFactory.create().apply {
        bufferingLevel = beautyLevel
        whiteningLevel = beautyLevel
    }

    private val main = Handler(Looper.getMainLooper())
    private var provider: ProcessCameraProvider? = null
    private var cameraSize = Size(0, 0)
    private var surface: Surface? = null
    private var recordFile: File? = null
    private var coverFile: File? = null
    private var recordStart = 0L

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_DESTROY) provider?.unbind(this)
    }

    val isRecording: Boolean
        get() = recordFile != null

    fun setup(selector: CameraSelector, provider: ProcessCameraProvider, width: Int, height: Int) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            callback.onCameraError(SecurityException("CAMERA permission not granted"))
            return
        }
        this.provider?.unbind(this)
        this.provider = provider
        cameraSize = Size(width, height)
        provider.bind(this) { closeCamera() }
        (context as? LifecycleOwner)?.lifecycle?.addObserver(lifecycleObserver)
        callback.onCameraOpened()
        drawPreview()
    }

    fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        drawPreview()
    }

    fun onSurfaceChanged(surface: Surface?, width: Int, height: Int) {
        this.surface = surface
        drawPreview()
    }

    fun onSurfaceDestroy(surface: Surface?) {
        if (this.surface === surface) this.surface = null
    }

    fun setBufferingLevel(level: Float) {
        filter.bufferingLevel = level
        drawPreview()
    }

    fun setWhiteningLevel(level: Float) {
        filter.whiteningLevel = level
        drawPreview()
    }

    fun setFaceLiftLevel(level: Float) {
        filter.faceLiftLevel = level
        drawPreview()
    }

    fun setEyeEnlargeLevel(level: Float) {
        filter.eyeEnlargeLevel = level
        drawPreview()
    }

    /** Starts writing a new video; [coverPath], when given, gets the cover picture. */
    fun startRecord(coverPath: String? = null) {
        if (isRecording) return
        if (provider == null) {
            main.post { callback.onRecordError(IllegalStateException("camera not open")) }
            return
        }
        val dir = (outputDir ?: context.cacheDir).apply { mkdirs() }
        recordFile = File(dir, "record_${System.currentTimeMillis()}.avi")
        coverFile = coverPath?.let { File(it) }
        recordStart = SystemClock.elapsedRealtime()
    }

    /** Ends the recording; the file's path comes to onRecordSuccess. */
    fun stopRecord() {
        val file = recordFile ?: return
        recordFile = null
        val frames = maxOf(1L, (SystemClock.elapsedRealtime() - recordStart) * FPS / 1000).toInt()
        val size = frameSize ?: Size(maxOf(cameraSize.width / 4, 16), maxOf(cameraSize.height / 4, 16))
        val jpeg = ByteArrayOutputStream().also { frame(size).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        try {
            coverFile?.writeBytes(jpeg)
            MjpegAvi.write(file, jpeg, size.width, size.height, FPS, frames)
            main.post { callback.onRecordSuccess(file.absolutePath) }
        } catch (e: IOException) {
            main.post { callback.onRecordError(e) }
        }
    }

    private fun closeCamera() {
        provider = null
        (context as? LifecycleOwner)?.lifecycle?.removeObserver(lifecycleObserver)
        if (recordFile != null) {
            recordFile = null
            main.post { callback.onRecordError(IllegalStateException("camera closed while recording")) }
        }
        callback.onCameraClosed()
    }

    private fun frame(size: Size): Bitmap =
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).also { filter.draw(Canvas(it)) }

    private fun drawPreview() {
        val surface = surface?.takeIf { provider != null && it.isValid } ?: return
        val canvas = surface.lockCanvas(null)
        filter.draw(canvas)
        surface.unlockCanvasAndPost(canvas)
    }

    private companion object {
        const val FPS = 5
    }
}
