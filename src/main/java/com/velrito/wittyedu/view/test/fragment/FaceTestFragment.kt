/*
 * Shows a front-camera preview so the user can check their face before moving on to the speaker
 * test. Camera, storage and audio permissions are requested first, and the activity finishes if
 * any are refused. Once they are granted, the camera provider future is awaited on the main
 * executor and the recorder is bound with a lens selector and a 16:9 size. The preview
 * SurfaceView's holder callbacks pass surface creation, resizing and destruction to that same
 * recorder. Hiding the fragment or destroying its view unbinds all camera use cases, and showing
 * it again binds them anew.
 */
package com.velrito.wittyedu.view.test.fragment

import android.Manifest
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.velrito.recorder.BeautyRecorder
import com.velrito.recorder.RecorderCallback
import com.velrito.recorder.defaultFilterFactory
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_face_test.*
import kotlin.math.ceil

class FaceTestFragment : BaseFragment(R.layout.fragment_face_test),
    SurfaceHolder.Callback, RecorderCallback {

    /**
     * Read on every startCamera call, where it picks both the lens and the capture height.
     */
    private var lensFacing: Int = CameraSelector.LENS_FACING_FRONT

    /**
     * Built on first access, from startCamera or a surface callback; requireContext means that
     * access must happen while the fragment is attached.
     */
    private val videoCapture by lazy {
        BeautyRecorder(requireContext(), this, defaultFilterFactory, 0.4f, null)
    }

    private val cameraProvider by lazy {
        ProcessCameraProvider.getInstance(requireContext())
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The title bar is pushed below the status bar, using 30 only when no activity is
        // attached.
        val statusBarHeight = if (activity != null) {
            activity!!.statusBarHeight
        } else {
            30
        }
        title_bar.setPadding(
            title_bar.paddingLeft,
            statusBarHeight,
            title_bar.paddingRight,
            title_bar.paddingBottom
        )
        title_bar.setOnClickListener {
            activity?.finish()
        }

        btn_nice.setOnClickListener {
            findNavController().navigate(R.id.action_faceTestFragment_to_speakerTestFragment)
        }
        // The callback is added before the permission request, so surface events reach the
        // recorder whether or not the camera has been bound yet.
        previewView.holder.addCallback(this)
        checkPermissions {
            startCamera()
        }
    }

    private fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            if (it) {
                callBack?.invoke()
            } else {
                context?.toast("请授权权限")
                activity?.finish()
            }
        }
    }

    private fun startCamera() {
        val mainExecutor = ContextCompat.getMainExecutor(requireContext())
        // The listener runs on the main thread once the future completes, so the get() inside it
        // returns without waiting.
        cameraProvider.addListener(Runnable {
            val provider = cameraProvider.get()
            val cameraSelector = CameraSelector.Builder()
                .requireLensFacing(lensFacing)
                .build()
            // 前置摄像头用 720，其余用 1080，宽度按 16:9 计算
            val height = if (lensFacing == CameraSelector.LENS_FACING_FRONT) 720 else 1080
            // Front lens: 720 × 16/9 = 1280, giving 1280×720; any other lens: 1080 gives
            // 1920×1080.
            val width = ceil(height * (16.0 / 9.0)).toInt()
            videoCapture.setup(cameraSelector, provider, width, height)
        }, mainExecutor)
    }

    private fun stopCamera() {
        cameraProvider.get()?.unbindAll()
    }

    override fun onDestroyView() {
        // Going through onHiddenChanged(true) unbinds the camera and logs any exception instead of
        // throwing during teardown.
        onHiddenChanged(true)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // startCamera calls requireContext, which throws IllegalStateException when detached; the
        // catch keeps this from crashing.
        try {
            if (hidden) {
                stopCamera()
            } else {
                startCamera()
            }
        }catch (e:Exception){
            Log.d(FaceTestFragment::class.java.simpleName,e.message?:"onHiddenChanged异常")
            e.printStackTrace()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder?) {
        holder?.let { videoCapture.onSurfaceCreated(it.surface) }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        holder?.let { videoCapture.onSurfaceChanged(it.surface, width, height) }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        holder?.let { videoCapture.onSurfaceDestroy(it.surface) }
    }

    override fun onCameraError(e: Throwable) {

    }

    override fun onRecordError(e: Throwable) {

    }

    override fun onRecordSuccess(path: String?) {

    }

    override fun onAudioInitializeError(e: Throwable) {

    }

    override fun onCameraOpened() {

    }

    override fun onCameraClosed() {

    }

    override fun onLowQuality(size: Size) {

    }

}
