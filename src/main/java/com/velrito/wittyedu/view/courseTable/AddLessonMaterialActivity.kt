/*
 * Lets a teacher attach videos, images and text notes to a lesson before saving them as its
 * courseware. The lesson arrives as JSON through launch(), and loadData() fills three adapters
 * with the lesson's existing ware, followed by a "placeholder" slot for adding more. New picks
 * from the gallery are inserted as plain path Strings ahead of that slot. loadRefresh() then
 * fetches the lesson again and rebuilds the lists, putting the new picks back on top. save()
 * collects only the String paths and all texts and hands them to courseManager.uploadWare. Picks
 * and texts survive recreation through the saved-state Bundle.
 */
package com.velrito.wittyedu.view.courseTable

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.View.OnClickListener
import android.widget.EditText
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.listener.OnResultCallbackListener
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.GlideEngine
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.runGlobalIO
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.impl.SimpleTextWatcher
import com.velrito.wittyedu.manager.account.courseManager
import com.velrito.wittyedu.manager.media.MediaFactory
import com.velrito.wittyedu.manager.media.MediaModel
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getLesson
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.PreviewMediaActivity
import com.velrito.wittyedu.view.courseTable.adapter.PrepareImageAddAdapter
import com.velrito.wittyedu.view.courseTable.adapter.PrepareTextAddAdapter
import com.velrito.wittyedu.view.courseTable.adapter.PrepareVideoAddAdapter
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AddLessonMaterialActivity : BaseActivity() {

    companion object {
        /**
         * The lesson travels as a JSON string, so onCreate must turn it back into a LessonModel
         * with fromJson.
         */
        fun launch(context: Context, lessonModel: LessonModel) {
            val intent = Intent(context, AddLessonMaterialActivity::class.java)
            intent.putExtra(EXTRA_LESSON_MODEL, lessonModel.toJson())
            context.startActivity(intent)
        }

        private const val TAG = "AddLessonMaterialActivity"

        private const val EXTRA_LESSON_MODEL = "extra_lesson_model"
        private const val EXTRA_PICKED_VIDEOS = "extra_picked_videos"
        private const val EXTRA_PICKED_IMAGES = "extra_picked_images"
        private const val EXTRA_TEXTS = "extra_texts"

        private const val REQUEST_CODE_VIDEO = 300
        private const val REQUEST_CODE_PHOTO = 400

        private const val MAX_ADD_VIDEO = 5
        private const val MAX_ADD_IMAGE = 10
    }

    /**
     * Stays null if neither the saved state nor the intent has the extra; then loadData shows only
     * placeholders, and loadRefresh and save do nothing.
     */
    private var lessonModel: LessonModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_lesson_material)

        // The saved copy comes first because it may hold the lesson that loadRefresh fetched,
        // which can be newer than the intent's copy.
        lessonModel = if (savedInstanceState != null) {
            savedInstanceState.getString(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
        } else {
            intent.getStringExtra(EXTRA_LESSON_MODEL)?.fromJson(LessonModel::class.java)
        }

        initView()
        initListener()
        // loadData must run before the restore below, since it clears the adapters and adds the
        // placeholder that onAddVideo/onAddImage insert in front of.
        loadData()
        // The picked media and the texts as they were before recreation.
        savedInstanceState?.run {
            getStringArrayList(EXTRA_PICKED_VIDEOS)?.forEach { onAddVideo(it) }
            getStringArrayList(EXTRA_PICKED_IMAGES)?.forEach { onAddImage(it) }
            getStringArrayList(EXTRA_TEXTS)?.let { textAddAdapter.reset(it) }
        }
        // Runs last, so that the restored picks are already in the adapters and get carried over
        // by the refresh.
        loadRefresh()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        lessonModel?.let {
            outState.putString(EXTRA_LESSON_MODEL, it.toJson())
        }
        // Lesson media that came from the server is not saved here; it comes back from lessonModel
        // when loadData runs.
        outState.putStringArrayList(EXTRA_PICKED_VIDEOS, ArrayList(picked(videoAddAdapter.items)))
        outState.putStringArrayList(EXTRA_PICKED_IMAGES, ArrayList(picked(imageAddAdapter.items)))
        // All texts are stored, including those from the lesson's ware, and reset() puts them back
        // in place of what loadData added.
        outState.putStringArrayList(EXTRA_TEXTS, ArrayList(textAddAdapter.items))
    }

    /** Newly picked paths: the String items other than the placeholder. */
    private fun picked(items: List<Any>) = items.filterIsInstance<String>().filter { it != "placeholder" }

    private fun initView() {
        // Four columns, with scrolling turned off in both directions, so the lists can't scroll on
        // their own.
        findViewById<RecyclerView>(R.id.video_list_add).layoutManager =
            object : GridLayoutManager(this, 4, RecyclerView.VERTICAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }

        findViewById<RecyclerView>(R.id.image_list_add).layoutManager =
            object : GridLayoutManager(this, 4, RecyclerView.VERTICAL, false) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }

        findViewById<RecyclerView>(R.id.text_list_add).layoutManager =
            object : LinearLayoutManager(this) {
                override fun canScrollVertically(): Boolean {
                    return false
                }

                override fun canScrollHorizontally(): Boolean {
                    return false
                }
            }

        findViewById<RecyclerView>(R.id.video_list_add).adapter = videoAddAdapter
        findViewById<RecyclerView>(R.id.image_list_add).adapter = imageAddAdapter
        findViewById<RecyclerView>(R.id.text_list_add).adapter = textAddAdapter

        // No item animations, because onAddVideo/onAddImage often insert or replace items next to
        // the placeholder.
        findViewById<RecyclerView>(R.id.video_list_add).itemAnimator = null
        findViewById<RecyclerView>(R.id.image_list_add).itemAnimator = null
        findViewById<RecyclerView>(R.id.text_list_add).itemAnimator = null
    }

    private fun initListener() {

        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<EditText>(R.id.edit_text).addTextChangedListener(object :
            SimpleTextWatcher() {
            // The confirm label only changes colour: grey while the trimmed text is empty, theme
            // colour otherwise. onAddText checks for empty text again itself.
            override fun afterTextChanged(s: Editable?) {
                if (s.toString().trim().isEmpty()) {
                    findViewById<TextView>(R.id.tv_text_ok).setTextColor(
                        ContextCompat.getColor(
                            this@AddLessonMaterialActivity, R.color.colorTextGray
                        )
                    )
                } else {
                    findViewById<TextView>(R.id.tv_text_ok).setTextColor(
                        ContextCompat.getColor(
                            this@AddLessonMaterialActivity, R.color.colorTheme
                        )
                    )
                }
            }
        })

        findViewById<TextView>(R.id.tv_text_ok).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View) {
                onAddText()
            }
        })

        findViewById<WittyButton>(R.id.btn_save).setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The dialog asks whether to keep the materials in the cloud for the next class of
                // this course. "否" calls save(false) and "是" calls save(true).
                CustomDialog(
                    this@AddLessonMaterialActivity, false
                ).setTitle("提示").setMessage("是否将上传的资料保存云端，下次上该课程自动导入对应资料?")
                    .setCancelListener("否", true) {
                        save(false)
                    }.setConfirmListener("是", true) {
                        save(true)
                    }.show()
            }
        })
    }

    /**
     * The three lambdas go, in order, to clickVideoAddItem, chooseVideo and deleteVideoAddMedia.
     * Items are either NetMediaModel (server ware) or String (a local path or "placeholder").
     */
    private val videoAddAdapter: PrepareVideoAddAdapter by lazy {
        PrepareVideoAddAdapter({ media ->
            clickVideoAddItem(media)
        }, {
            chooseVideo()
        }, { media ->
            deleteVideoAddMedia(media)
        })
    }

    private val imageAddAdapter: PrepareImageAddAdapter by lazy {
        PrepareImageAddAdapter({ media ->
            clickImageAddItem(media)
        }, {
            choosePicture()
        }, { media ->
            deleteImageAddMedia(media)
        })
    }

    /**
     * Holds plain Strings; the activity reads its items as a List<String>.
     */
    private val textAddAdapter: PrepareTextAddAdapter by lazy {
        PrepareTextAddAdapter()
    }

    /**
     * Rebuilds every list from lessonModel alone, so anything picked earlier is lost unless the
     * caller adds it back, as onCreate and loadRefresh do.
     */
    private fun loadData() {
        videoAddAdapter.clear()
        imageAddAdapter.clear()
        textAddAdapter.clear()

        lessonModel?.wareInfo?.ware?.let { wareModel ->
            videoAddAdapter.addAll(wareModel.videos)
            imageAddAdapter.addAll(wareModel.images)
            textAddAdapter.addAll(wareModel.texts)
        }

        // keep a trailing placeholder slot while below the limit
        if (videoAddAdapter.itemCount < MAX_ADD_VIDEO) {
            videoAddAdapter.add("placeholder")
        }
        if (imageAddAdapter.itemCount < MAX_ADD_IMAGE) {
            imageAddAdapter.add("placeholder")
        }
    }

    private fun loadRefresh() {
        // With no lesson there is no request, and the refresh layout stays enabled and idle.
        lessonModel?.let { lesson ->
            val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            refreshLayout.isRefreshing = true

            ApiHelper.INSTANCE.getLesson(lifecycleScope, lesson.id) { result ->
                withContext(Dispatchers.Main) {
                    // After the first reply, success or not, pull-to-refresh is turned off, so the
                    // lesson is fetched only once per onCreate.
                    findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = false
                    if (result.isSuccess) {
                        // What the user picked or added meanwhile stays after the lesson's ware.
                        val videos = picked(videoAddAdapter.items)
                        val images = picked(imageAddAdapter.items)
                        // The old ware's texts are taken out here because loadData adds the new
                        // lesson's texts again. List minus removes every equal string, so a typed
                        // text that matches an old ware text is dropped as well.
                        val texts = textAddAdapter.items - lessonModel?.wareInfo?.ware?.texts.orEmpty()
                        // The new lesson must be set before loadData, which reads lessonModel.
                        lessonModel = result.success
                        loadData()
                        videos.forEach { onAddVideo(it) }
                        images.forEach { onAddImage(it) }
                        textAddAdapter.addAll(texts)
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and request codes other than 300 and 400 are ignored. The URI's string
        // form is used as the path.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                REQUEST_CODE_VIDEO -> {
                    data?.let { dataNonNull ->
                        dataNonNull.data?.let { uri ->
                            val path = uri.toString()
                            onAddVideo(path)
                        }
                    }
                }
                REQUEST_CODE_PHOTO -> {
                    data?.let { dataNonNull ->
                        dataNonNull.data?.let { uri ->
                            val path = uri.toString()
                            onAddImage(path)
                        }
                    }
                }
            }
        }
    }

    private fun onAddVideo(path: String) {
        // itemCount includes the placeholder when there is one. At 5 or more items, slot 4 is
        // overwritten, which is either the placeholder or the last video. Otherwise the path goes
        // in just before the last item. For example, [a, b, placeholder] has count 3, so it goes
        // in at index 2: [a, b, path, placeholder]. Then [a, b, c, d, placeholder] has count 5, so
        // set(4) turns the placeholder into the fifth video.
        if (videoAddAdapter.itemCount > MAX_ADD_VIDEO - 1) {
            videoAddAdapter.set(MAX_ADD_VIDEO - 1, path)
        } else {
            videoAddAdapter.add(videoAddAdapter.itemCount - 1, path)
        }
    }

    private fun onAddImage(path: String) {
        // Same slot rule as onAddVideo, with a limit of 10. At 10 or more items, index 9 is
        // replaced.
        if (imageAddAdapter.itemCount > MAX_ADD_IMAGE - 1) {
            imageAddAdapter.set(MAX_ADD_IMAGE - 1, path)
        } else {
            imageAddAdapter.add(imageAddAdapter.itemCount - 1, path)
        }
    }

    private fun onAddText() {
        val text = findViewById<EditText>(R.id.edit_text).text.toString().trim()

        // Whitespace-only input adds nothing and leaves the field as it is. Only a non-empty entry
        // clears it.
        if (text.isNotEmpty()) {
            textAddAdapter.add(text)
            findViewById<EditText>(R.id.edit_text).setText(null)
        }
    }

    /**
     * The placeholder and any other type leave url null, so no preview opens. A local path is
     * previewed as it is, and server media by its video URL.
     */
    private fun clickVideoAddItem(media: Any) {
        var url: String? = null
        if (media is String) {
            if (media == "placeholder") {

            } else {
                url = media
            }
        } else if (media is NetMediaModel) {
            url = media.video
        }

        url?.let {
            PreviewMediaActivity.launchForVideo(this, it)
        }
    }

    /**
     * Only the lesson model's video list is changed here; this method does not touch the adapter's
     * items. The removal matters if loadData runs again, for example after onSaveInstanceState
     * stores the lesson.
     */
    private fun deleteVideoAddMedia(media: NetMediaModel) {
        lessonModel?.let { lesson ->
            lesson.wareInfo?.ware?.videos?.remove(media)
        }
    }

    /**
     * Same choice as clickVideoAddItem, but server media uses its image URL.
     */
    private fun clickImageAddItem(media: Any) {
        var url: String? = null
        if (media is String) {
            if (media == "placeholder") {

            } else {
                url = media
            }
        } else if (media is NetMediaModel) {
            url = media.image
        }

        url?.let {
            PreviewMediaActivity.launchForImage(this, it)
        }
    }

    /**
     * Same as deleteVideoAddMedia, for the lesson's image list.
     */
    private fun deleteImageAddMedia(media: NetMediaModel) {
        lessonModel?.let { lesson ->
            lesson.wareInfo?.ware?.images?.remove(media)
        }
    }

    private fun save(cloudSave: Boolean) {
        // Nothing happens, and no loading dialog appears, if lessonModel is null.
        lessonModel?.let { lesson ->
            showLoading("正在上传课件，请稍候...")
            // The adapters are read inside the IO block, on whatever thread runGlobalIO uses.
            runGlobalIO {
                val mediaModels = arrayListOf<MediaModel>()
                // Only String paths become MediaModels. NetMediaModel items, which are already on
                // the server, are not part of mediaModels.
                videoAddAdapter.items.forEach { path ->
                    if (path is String) {
                        if (path != "placeholder") {
                            mediaModels.add(MediaFactory.createForVideo(path))
                        }
                    }
                }
                imageAddAdapter.items.forEach { path ->
                    if (path is String) {
                        if (path != "placeholder") {
                            mediaModels.add(MediaFactory.createForImage(path))
                        }
                    }
                }

                val textGroups = arrayListOf<String>()
                textAddAdapter.items.forEach { text ->
                    textGroups.add(text)
                }

                // cloudSave is the choice made in the dialog. The lesson itself supplies whatever
                // server ware uploadWare keeps.
                courseManager.uploadWare(
                    lifecycleScope, lesson, mediaModels, textGroups, cloudSave
                ) { success, message ->
                    dismissLoading()
                    // On success the activity closes. On failure the server's message is shown if
                    // there is one, or else a generic "save failed" text.
                    if (success) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(
                            if (message == null) {
                                "保存失败"
                            } else {
                                message
                            }
                        )
                    }
                }
            }
        }
    }

    private fun chooseVideo() {
        // The limit counts the placeholder slot as free: [a, placeholder] gives 5 - 2 + 1 = 4, so
        // picking 4 fills all 5 slots. With 5 items and no placeholder it is 1, and that one pick
        // replaces slot 4 through onAddVideo.
        PictureSelector.create(this).openGallery(PictureMimeType.ofVideo()).imageEngine(
            GlideEngine.createGlideEngine()
        ).maxSelectNum(MAX_ADD_VIDEO - videoAddAdapter.itemCount + 1)

            .maxVideoSelectNum(MAX_ADD_VIDEO - videoAddAdapter.itemCount + 1)
            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    // Picks come back through this callback, not onActivityResult, and realPath is
                    // used as the item's String.
                    result?.forEach {
                        onAddVideo(it.realPath)
                    }
                }

                override fun onCancel() {

                }
            })
    }

    private fun choosePicture() {
        // Same limit rule as chooseVideo, with 10 slots; for example, [placeholder] allows 10 - 1
        // + 1 = 10 images.
        PictureSelector.create(this).openGallery(PictureMimeType.ofImage()).imageEngine(
            GlideEngine.createGlideEngine()
        ).maxSelectNum(MAX_ADD_IMAGE - imageAddAdapter.itemCount + 1)

            .forResult(object : OnResultCallbackListener<LocalMedia> {
                override fun onResult(result: MutableList<LocalMedia>?) {
                    result?.forEach {
                        onAddImage(it.realPath)
                    }
                }

                override fun onCancel() {

                }
            })
    }
}
