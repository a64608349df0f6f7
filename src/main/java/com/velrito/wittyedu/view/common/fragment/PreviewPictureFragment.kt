/*
 * Shows a single picture in a preview screen, chosen by a path passed in through the fragment
 * arguments. A URL goes to a plain image view, and any other path goes to a zoomable view that
 * opens it as a URI. Zoom and pan on that view follow the operable flag. Pan and zoom changes are
 * debounced, then reported to a registered listener as a scale and a center given as fractions of
 * the image. A caller can also drive the view to a given scale and center, so two previews can be
 * kept in step.
 */
package com.velrito.wittyedu.view.common.fragment

import android.graphics.PointF
import android.os.Bundle
import android.view.View
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.isUrl
import com.velrito.wittyedu.common.ext.loadImage
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.view.base.BaseFragment
import kotlinx.android.synthetic.main.fragment_preview_picture.*
import kotlin.math.max
import kotlin.math.min

/**
 * Callbacks live only in fields, so a caller must set them again after the fragment is recreated.
 */
class PreviewPictureFragment : BaseFragment(R.layout.fragment_preview_picture) {

    private var imagePath: String? = null
    private var operable: Boolean = true

    companion object {
        private const val EXTRA_IMAGE_PATH = "extra_image_path"
        private const val EXTRA_OPERABLE = "extra_operable"
        const val TAG = "PreviewPictureFragment"

        @JvmStatic
        fun newInstance(
            imagePath: String,
            operable: Boolean = true
        ): PreviewPictureFragment {
            return PreviewPictureFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_IMAGE_PATH, imagePath)
                    putBoolean(EXTRA_OPERABLE, operable)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        imagePath = arguments?.getString(EXTRA_IMAGE_PATH)
        // The fallback to true applies only when there are no arguments at all; an argument bundle
        // without the key yields false.
        operable = arguments?.getBoolean(EXTRA_OPERABLE) ?: true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        imagePath?.let {
            // Only the zoomable branch gets the operable flag and the state listener, so URL
            // images are never reported.
            if (it.isUrl()) {
                photoView.visible()
                photoView.loadImage(it)
                photoView.setOnClickListener { onClickImageCallBack?.invoke() }
            } else {
                scaleImageView.visible()
                scaleImageView.setImage(ImageSource.uri(it))
                scaleImageView.isZoomEnabled = operable
                scaleImageView.isPanEnabled = operable
                scaleImageView.setOnClickListener { onClickImageCallBack?.invoke() }
                scaleImageView.setOnStateChangedListener(object : SubsamplingScaleImageView.OnStateChangedListener {
                    override fun onScaleChanged(newScale: Float, origin: Int) {
                        // Cancelling before reposting debounces a burst of gestures into one
                        // report 100 ms after the last change.
                        scaleImageView.removeCallbacks(updateRunnable)
                        scaleImageView.postDelayed(updateRunnable, 100)
                    }

                    override fun onCenterChanged(newCenter: PointF?, origin: Int) {
                        scaleImageView.removeCallbacks(updateRunnable)
                        scaleImageView.postDelayed(updateRunnable, 100)
                    }
                })
            }
        }
    }

    private val updateRunnable = Runnable {
        onStateChangeCallBack?.also { action ->
            val scale = scaleImageView.scale
            // center as a fraction of the source image size, clamped to 0..1
            val centerPF = scaleImageView.center?.let {
                // For example, a center at x = 500 in a 1000-pixel-wide source gives 0.5, and
                // values off the image are clamped into 0..1.
                val x = max(0f, min(1f, it.x / scaleImageView.sWidth))
                val y = max(0f, min(1f, it.y / scaleImageView.sHeight))
                PointF(x, y)
            } ?: PointF(0.5f, 0.5f)
            action(scale, centerPF)
        }
    }

    private var onClickImageCallBack: (() -> Unit)? = null

    private var onStateChangeCallBack: ((scale: Float, center: PointF) -> Unit)? = null

    fun setOnClickImageCallBack(callBack: () -> Unit) {
        onClickImageCallBack = callBack
    }

    fun setOnStateChangeCallBack(callBack: (scale: Float, center: PointF) -> Unit) {
        onStateChangeCallBack = callBack
    }

    fun setScaleAndCenter(scale: Float, center: PointF) {
        // If the view returns no animation builder, nothing happens.
        scaleImageView.animateScaleAndCenter(scale, center)?.start()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This drops any pending report so it cannot run against a destroyed view.
        scaleImageView.removeCallbacks(updateRunnable)
    }
}
