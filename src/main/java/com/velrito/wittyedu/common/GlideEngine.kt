/*
 * Implements the image loader interface with Glide calls, one method per kind of picture. Each
 * call starts from Glide.with(context). The preview call decodes to a Bitmap in its own target and
 * picks the tiled long-image view or the plain view by the bitmap's size, driving the optional
 * callback's loading indicator. Folder covers and grid cells are sized and center-cropped. The
 * companion hands out one lazily made instance on every call.
 */
package com.velrito.wittyedu.common

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.luck.picture.lib.engine.ImageEngine
import com.luck.picture.lib.listener.OnImageCompleteCallback
import com.luck.picture.lib.tools.MediaUtils
import com.luck.picture.lib.widget.longimage.ImageSource
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView

/**
 * PictureSelector's image loader, backed by Glide.
 */
class GlideEngine private constructor() : ImageEngine {

    override fun loadImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).into(imageView)
    }

    /**
     * Preview: a long image goes to [longImageView] (zoomable in tiles), any other to [imageView].
     */
    override fun loadImage(
        context: Context,
        url: String,
        imageView: ImageView,
        longImageView: SubsamplingScaleImageView?,
        callback: OnImageCompleteCallback?
    ) {
        // Decoding to a Bitmap exposes the width and height that isLongImg checks, and the same
        // Bitmap can go to either view.
        Glide.with(context).asBitmap().load(url).into(object : CustomViewTarget<ImageView, Bitmap>(imageView) {
            override fun onResourceLoading(placeholder: Drawable?) {
                callback?.onShowLoading()
            }

            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                callback?.onHideLoading()
                // Without a longImageView every image takes the plain branch, whatever its shape.
                if (longImageView != null && MediaUtils.isLongImg(resource.width, resource.height)) {
                    imageView.visibility = View.GONE
                    longImageView.visibility = View.VISIBLE
                    longImageView.setImage(ImageSource.cachedBitmap(resource))
                } else {
                    // Each branch hides the other view, so a reused pair of views never shows
                    // both.
                    longImageView?.visibility = View.GONE
                    imageView.visibility = View.VISIBLE
                    imageView.setImageBitmap(resource)
                }
            }

            // A failure only ends the loading state; both views keep what they showed.
            override fun onLoadFailed(errorDrawable: Drawable?) {
                callback?.onHideLoading()
            }

            override fun onResourceCleared(placeholder: Drawable?) {
                imageView.setImageDrawable(placeholder)
            }
        })
    }

    override fun loadFolderImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).asBitmap().load(url).override(180, 180).centerCrop().into(imageView)
    }

    override fun loadGridImage(context: Context, url: String, imageView: ImageView) {
        Glide.with(context).load(url).override(200, 200).centerCrop().into(imageView)
    }

    companion object {
        /**
         * by lazy is synchronized by default, so concurrent first calls still build one engine.
         */
        private val instance by lazy { GlideEngine() }

        fun createGlideEngine(): GlideEngine = instance
    }
}
