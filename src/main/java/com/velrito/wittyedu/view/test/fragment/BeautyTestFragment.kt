/*
 * Shows a live camera preview through BeautyRecorder on a SurfaceView and lets the user adjust
 * four beauty levels from a picker dialog. onActivityCreated wires up the title bar, the buttons
 * and the surface callback, then requests permissions. Only when every permission is granted does
 * startCamera hand a lens selector, the provider and a 16:9 size to the recorder. Surface
 * lifecycle events are passed straight to the recorder, so rendering follows the SurfaceView's
 * surface. Hiding the fragment or destroying its view unbinds the camera, showing it again repeats
 * setup, and the RecorderCallback methods do nothing.
 */
package com.velrito.wittyedu.view.test.fragment

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.navigation.fragment.findNavController
import com.google.common.util.concurrent.ListenableFuture
import com.velrito.recorder.BeautyRecorder
import com.velrito.recorder.RecorderCallback
import com.velrito.recorder.defaultFilterFactory
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.dialog.Beauty2Picker
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton
import kotlin.math.ceil

class BeautyTestFragment : BaseFragment(R.layout.fragment_beauty_test), SurfaceHolder.Callback, RecorderCallback {

    /**
     * Built on the first tap of the beauty button and reused on later taps, which isInitialized
     * tells apart.
     */
    lateinit var beauty2Picker: Beauty2Picker

    private var lensFacing = CameraSelector.LENS_FACING_FRONT

    /**
     * Lazy, so the recorder is created on first use, whether from a surface callback, the picker
     * or startCamera; requireContext needs the fragment attached at that moment.
     */
    internal val videoCapture by lazy {
        BeautyRecorder(
            requireContext(), this,
            defaultFilterFactory, 0.4f, null, null
        )
    }
    /**
     * The future completes asynchronously, so startCamera reads it only inside its completion
     * listener.
     */
    private val cameraProvider by lazy { ProcessCameraProvider.getInstance(requireContext()) }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<TitleBar>(R.id.title_bar)
            .setOnClickListener { findNavController().navigateUp() }

        // Falls back to 30 when the fragment has no activity.
        val statusBarTop = activity?.statusBarHeight ?: 30
        requireView().findViewById<TitleBar>(R.id.title_bar).setPadding(
            requireView().findViewById<TitleBar>(R.id.title_bar).paddingLeft,
            statusBarTop,
            requireView().findViewById<TitleBar>(R.id.title_bar).paddingRight,
            requireView().findViewById<TitleBar>(R.id.title_bar).paddingBottom
        )
        requireView().findViewById<WittyButton>(R.id.btn_beauty)
            .setOnClickListener {
                if (::beauty2Picker.isInitialized) {
                    beauty2Picker.show()
                } else {
                    beauty2Picker = Beauty2Picker(requireContext()).apply {
                        setSeekPositionChangeListener { position ->
                            val level = position.toFloat() / 100
                            when (textAdapter.selectedIndex) {
                                0 -> videoCapture.setBufferingLevel(level)
                                1 -> videoCapture.setWhiteningLevel(level)
                                2 -> videoCapture.setFaceLiftLevel(level)
                                3 -> videoCapture.setEyeEnlargeLevel(level)
                            }
                        }
                    }
                    beauty2Picker.show()
                }
            }
        requireView().findViewById<WittyButton>(R.id.btn_go)
            .setOnClickListener {
                activity?.setResult(Activity.RESULT_OK)
                activity?.finish()
            }
        val previewView = requireView().findViewById<SurfaceView>(R.id.previewView)
        previewView.holder.addCallback(this)

        // The camera starts only from the grant callback, so a denial never reaches setup.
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
        ) { allGranted ->
            if (allGranted) {
                callBack?.let { it() }
            } else {
                // On denial, a toast is shown and the host activity is closed instead of running
                // without the camera.
                context?.toast("请授权权限")
                activity?.finish()
            }
        }
    }

    private fun startCamera() {
        val executor = ContextCompat.getMainExecutor(requireContext())
        // Runs on the main thread once the provider future has completed, so get returns without
        // waiting.
        cameraProvider.addListener(Runnable {
            val provider = cameraProvider.get()
            // Select the camera (eg. back or front / wide or telephoto).
            val cameraSelector = CameraSelector.Builder().requireLensFacing(lensFacing).build()
            // Front lens: height 720 gives width ceil(1280.0) = 1280. Back lens: 1080 gives 1920.
            val height = if (lensFacing == CameraSelector.LENS_FACING_FRONT) 720 else 1080
            val width = ceil(height * (16.0 / 9)).toInt()
            videoCapture.setup(cameraSelector, provider, width, height)
        }, executor)
    }

    private fun stopCamera() {
        // unbindAll detaches every use case bound through this provider, which stops the preview.
        cameraProvider.get()?.unbindAll()
    }

    override fun onDestroyView() {
        // Reuses the hide path so the camera is unbound before the view is torn down.
        onHiddenChanged(true)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Start and stop failures are logged and swallowed, so a camera error cannot crash a
        // visibility change.
        try {
            if (hidden) {
                stopCamera()
            } else {
                startCamera()
            }
        } catch (e: Exception) {
            Log.d(BeautyTestFragment::class.java.simpleName, e.message ?: "onHiddenChanged异常")
            e.printStackTrace()
        }
    }

    /**
     * The surface is passed on as soon as it exists, which may be the first use that creates the
     * recorder.
     */
    override fun surfaceCreated(holder: SurfaceHolder?) {
        holder?.let {
            videoCapture.onSurfaceCreated(it.surface)
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder?, format: Int, width: Int, height: Int) {
        // Gives the recorder the new surface size so it can fit its output to it.
        holder?.let { videoCapture.onSurfaceChanged(it.surface, width, height) }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder?) {
        holder?.let {
            videoCapture.onSurfaceDestroy(it.surface)
        }
    }

    /**
     * Recording results and camera events are ignored on this screen.
     */
    override fun onRecordSuccess(path: String?) {

    }

    override fun onRecordError(e: Throwable) {

    }

    override fun onLowQuality(size: Size) {

    }

    override fun onAudioInitializeError(e: Throwable) {

    }

    override fun onCameraOpened() {

    }

    override fun onCameraClosed() {

    }

    override fun onCameraError(e: Throwable) {

    }

}
