/*
 * Lets the signed-in teacher view their current avatar and replace it with a new photo from the
 * camera or the gallery. The title bar's right button opens a two-choice picker. The camera path
 * asks for permission, writes the shot to a temp file and crops it with UCrop into a second temp
 * file. The gallery path uses PictureSelector's own 1:1 crop. Both paths end in modifyMyAvatar,
 * which uploads local files on a background thread, hands the resulting address to the account
 * manager, and closes the screen on success.
 */
package com.velrito.wittyedu.view.me

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.Gravity
import androidx.lifecycle.lifecycleScope
import com.github.chrisbanes.photoview.PhotoView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.GlideEngine
import com.velrito.wittyedu.common.ext.compatUri
import com.velrito.wittyedu.common.ext.hasFile
import com.velrito.wittyedu.common.ext.isUrl
import com.velrito.wittyedu.common.ext.launchAppSettings
import com.velrito.wittyedu.common.ext.loadImageForAvatar
import com.velrito.wittyedu.common.ext.runGlobalIO
import com.velrito.wittyedu.common.ext.runMain
import com.velrito.wittyedu.common.ext.tempPathForName
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.updateAvatar
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.manager.media.defaultRetryUntil
import com.velrito.wittyedu.net.http.response.UploadResultModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.dialog.SimplePickerDialog
import com.velrito.wittyedu.widget.TitleBar
import com.yalantis.ucrop.UCrop
import java.io.File

class AvatarActivity : BaseActivity() {

    companion object {
        fun launchForUser(context: Context) {
            context.startActivity(Intent(context, AvatarActivity::class.java))
        }

        /**
         * Matched in onActivityResult alongside UCrop.REQUEST_CROP, so it must differ from that
         * code or camera and crop results would be routed to the same branch.
         */
        const val REQUEST_CODE_CAMERA = 0x3E8
    }

    /**
     * The camera writes into this fixed path, so each new capture overwrites the previous one.
     */
    private val tempFile = File(tempPathForName("temp.jpg"))
    /**
     * Built once and reused: the same Uri is handed to the camera as EXTRA_OUTPUT and later to
     * clipImage, so both refer to the same file.
     */
    val tempUri = tempFile.compatUri

    /**
     * Destination of the UCrop result; its path is what reaches modifyMyAvatar on the camera
     * route.
     */
    private val avatarFile = File(tempPathForName("temp_avatar.jpg"))

    /**
     * Created on first tap and then reused; the callback index follows the label order, so 0 is
     * the camera and 1 is the gallery.
     */
    private val pickerDialog by lazy {
        SimplePickerDialog(this, arrayOf("拍照", "从手机相册选择")) {
            when (it) {
                0 -> takePicture()
                1 -> choosePicture()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_avatar)
        // The chain yields null when there is no account or no teacher info, and that null is
        // passed straight to loadImageForAvatar.
        findViewById<PhotoView>(R.id.avatar).loadImageForAvatar(accountManager.currentAccount?.teacherInfo?.avatar, circle = false)

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }

        findViewById<TitleBar>(R.id.title_bar).setRightClickListener {
            pickerDialog.show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any result other than RESULT_OK, such as a cancelled camera or crop, is ignored and the
        // screen stays as it was.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_CAMERA -> {
                    // The returned Intent is not used here; the photo is read from tempUri because
                    // EXTRA_OUTPUT told the camera to write there.
                    clipImage(tempUri)
                }
                UCrop.REQUEST_CROP -> {
                    if (data != null) {
                        val resultUri = UCrop.getOutput(data)
                        // If UCrop gives no output Uri or the Uri has no path, nothing happens and
                        // no loading indicator is shown.
                        resultUri?.path?.let {
                            modifyMyAvatar(it)
                        }
                    }
                }
            }
        }
    }

    fun takePicture() {
        requestPermissions(arrayOf(Manifest.permission.CAMERA)) { granted: Boolean, neverAsk: Boolean ->
            if (granted.not()) {
                CustomDialog(this)
                        .setMessage("""
                                    |当前状态无法拍摄，请尝试以下方案解决：
                                    |1、未开启拍摄所需权限：在设置应用权限中允许使用相机、录音和存储权限
                                    |2、摄像头被其他应用占用，请关闭其他应用程序或重启手机
                                """.trimMargin(), Gravity.START)
                        .setConfirmListener("设置权限") {
                            // When neverAsk is true the system will not prompt again, so only app
                            // settings can grant the permission; otherwise the request is simply
                            // repeated.
                            if (neverAsk) {
                                launchAppSettings()
                            } else {
                                takePicture()
                            }
                        }
                        .setCancelListener("取消")
                        .show()
            } else {
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                //将拍照所得的相片保存到tempUri
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri)
                cameraIntent.putExtra("return-data", true)
                startActivityForResult(cameraIntent, REQUEST_CODE_CAMERA)
            }
        }
    }

    fun choosePicture() {
        requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE)) { granted, neverAsk ->
            if (granted) {
                PictureSelector.create(this)
                        .openGallery(PictureMimeType.ofImage())
                        .imageEngine(GlideEngine.createGlideEngine())
                        .selectionMode(PictureConfig.SINGLE)
                        .isCamera(false)
                        .isEnableCrop(true)
                        .withAspectRatio(1, 1)
                        .forResult(object : OnResultCallbackListener<LocalMedia> {
                            // cutPath is used because isEnableCrop(true) makes it the cropped
                            // file. forEach would start one upload per item, but SINGLE selection
                            // limits the list.
                            override fun onResult(result: MutableList<LocalMedia>?) {
                                result?.forEach { localMedia ->
                                    modifyMyAvatar(localMedia.cutPath)
                                }
                            }

                            // Cancelling the gallery leaves everything unchanged.
                            override fun onCancel() {
                            }
                        })

            } else {
                CustomDialog(this)
                        .setMessage("""
                                    |当前状态无法访问相册，请尝试以下方案解决：
                                    |1、未开启存储权限：在设置应用权限中允许使用存储权限
                                    """.trimMargin(), Gravity.START)
                        .setConfirmListener("设置权限") {
                            if (neverAsk) {
                                launchAppSettings()
                            } else {
                                choosePicture()
                            }
                        }
                        .setCancelListener("取消")
                        .show()
            }
        }
    }

    /**
     * Crops to a square no larger than 400 by 400 and writes it to avatarFile; the result comes
     * back through onActivityResult under UCrop.REQUEST_CROP.
     */
    private fun clipImage(uri: Uri) {
        UCrop.of(uri, Uri.fromFile(avatarFile))
                .withAspectRatio(1f, 1f)
                .withMaxResultSize(400, 400)
                .start(this)
    }

    /**
     * Returns before showing the loading indicator when there is no teacher info, so no dismiss is
     * needed on that path.
     */
    fun modifyMyAvatar(path: String) {
        if (accountManager.currentAccount?.teacherInfo == null) {
            toast("当前账户无效")
            return
        }
        showLoading()
        runGlobalIO {
            var newAvatar = ""
            var uploadError: String? = null
            // 本地文件先上传，再用上传后的地址更新头像
            // The uploader answers before it returns, so newAvatar is set when it is read below.
            if (path.isUrl().not() && path.hasFile()) {
                // Only non-URL paths that exist as files are uploaded; an address like an http
                // link skips the upload and is used as is.
                MediaUploader.INSTANCE.uploadMedia(File(path), defaultRetryUntil, null, null) { model: UploadResultModel?, error: String? ->
                    newAvatar = model?.getDownloadUrl() ?: ""
                    // A null model leaves newAvatar empty, which sends control to the failure
                    // branch below.
                    uploadError = error
                }
            } else {
                // Also reached by a non-URL path with no file on disk; that path is passed to
                // updateAvatar unchanged.
                newAvatar = path
            }
            // A failed upload keeps the current avatar.
            if (newAvatar.isEmpty()) {
                // This block runs on the IO side, so the loading indicator and toast are moved to
                // the main thread.
                runMain {
                    dismissLoading()
                    toast(uploadError ?: "修改失败")
                }
                // Leaves only the background lambda, skipping the account update.
                return@runGlobalIO
            }
            // Passes the activity's lifecycleScope, which AndroidX cancels when the activity is
            // destroyed.
            accountManager.updateAvatar(lifecycleScope, newAvatar) { success: Boolean, message: String? ->
                dismissLoading()
                if (success) {
                    toast("修改成功")
                    // The screen closes only on success; on failure it stays open so the user can
                    // try again.
                    finish()
                } else {
                    toast(message ?: "修改失败")
                }
            }
        }
    }
}
