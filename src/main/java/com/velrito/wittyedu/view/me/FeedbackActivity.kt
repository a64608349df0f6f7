/*
 * Collects feedback content (required), an optional contact and up to MAX_IMAGE images. The grid
 * reuses PrepareImageAddAdapter: it starts with the add slot, and picked local paths are inserted
 * before it. submit uploads each path in order through MediaUploader and stops at the first
 * failure, then sends a FeedbackParameter with the collected URLs. Loading shows from the start of
 * the upload until the feedback answer or the upload error.
 */
package com.velrito.wittyedu.view.me

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.GlideEngine
import com.velrito.wittyedu.common.ext.runGlobalIO
import com.velrito.wittyedu.common.ext.runMain
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.manager.media.defaultRetryUntil
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.feedback
import com.velrito.wittyedu.net.http.request.FeedbackParameter
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.PreviewMediaActivity
import com.velrito.wittyedu.view.courseTable.adapter.PrepareImageAddAdapter
import com.velrito.wittyedu.view.courseTable.adapter.PrepareVideoAddAdapter
import kotlinx.android.synthetic.main.activity_feedback.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * 意见反馈: content (required), contact and up to MAX_IMAGE images, uploaded before the feedback is sent.
 */
class FeedbackActivity : BaseActivity() {
    companion object {
        private const val MAX_IMAGE = 4

        fun launch(context: Context) {
            context.startActivity(Intent(context, FeedbackActivity::class.java))
        }
    }

    /**
     * Only String items open a preview. No clickDelete is passed, so a delete only changes the
     * list.
     */
    private val imageAdapter by lazy {
        PrepareImageAddAdapter(clickItem = { media ->
            (media as? String)?.let { PreviewMediaActivity.launchForImage(this, it) }
        }, clickAdd = {
            choosePicture()
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)
        initView()
        initListener()
    }

    private fun initView() {
        // One column per allowed image, so a full set fits in a single row.
        image_list.layoutManager = GridLayoutManager(this, MAX_IMAGE)
        image_list.adapter = imageAdapter
        image_list.itemAnimator = null
        imageAdapter.add(PrepareVideoAddAdapter.PLACEHOLDER)
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        btn_submit.setOnClickListener {
            submit()
        }
    }

    private fun choosePicture() {
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage())
            .imageEngine(GlideEngine.createGlideEngine())
            .maxSelectNum(MAX_IMAGE - imageAdapter.itemCount + 1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    // Each picked image is added by its realPath, one call per image, in the order
                    // returned.
                    result?.forEach { onAddImage(it.realPath) }
                }

                override fun onCancel() {
                }
            })
    }

    /**
     * The picked path goes before the add slot; the last free slot replaces it.
     */
    private fun onAddImage(path: String) {
        // With 3 images and the slot (4 items), the next path overwrites index 3, the slot,
        // leaving 4 images and no add slot. Otherwise the path is inserted just before the last
        // item, which must be the slot.
        if (imageAdapter.itemCount > MAX_IMAGE - 1) {
            imageAdapter[MAX_IMAGE - 1] = path
        } else {
            imageAdapter.add(imageAdapter.itemCount - 1, path)
        }
    }

    private fun submit() {
        val content = et_content.text.toString().trim()
        if (content.isEmpty()) {
            toast("请输入反馈内容")
            return
        }
        val contact = et_contact.text.toString().trim()
        // Drops the add slot and anything that is not a String, so only local paths are uploaded.
        val paths = imageAdapter.items.filterIsInstance<String>().filter { it != PrepareVideoAddAdapter.PLACEHOLDER }
        showLoading()
        runGlobalIO {
            // The uploader answers before it returns, one image after another.
            val images = arrayListOf<String>()
            var uploadError: String? = null
            for (path in paths) {
                // A null model or a null download URL counts as a failure, with the uploader's
                // error or a default message.
                MediaUploader.INSTANCE.uploadMedia(File(path), defaultRetryUntil, null, null) { model, error ->
                    model?.getDownloadUrl()?.let { images.add(it) } ?: run { uploadError = error ?: "图片上传失败" }
                }
                // Stops at the first failure; images already uploaded are not sent, and the whole
                // submit ends below.
                if (uploadError != null) break
            }
            if (uploadError != null) {
                runMain {
                    dismissLoading()
                    toast(uploadError ?: "图片上传失败")
                }
                return@runGlobalIO
            }
            val parameter = FeedbackParameter().apply {
                this.content = content
                // An empty contact is sent as null.
                this.contact = contact.ifEmpty { null }
                this.images = images
            }
            // Sent from the IO block; the callback moves to the main thread, and on success the
            // screen closes.
            ApiHelper.INSTANCE.feedback(lifecycleScope, parameter) { result ->
                withContext(Dispatchers.Main) {
                    dismissLoading()
                    if (result.isSuccess) {
                        toast("提交成功")
                        finish()
                    } else {
                        toast(result.failure?.localizedDescription ?: "提交失败")
                    }
                }
            }
        }
    }
}
