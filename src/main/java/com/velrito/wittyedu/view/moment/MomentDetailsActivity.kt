/*
 * Shows one moment in full screen: its text, like, comment and share counts, and a looping video
 * taken from the first media item. The moment comes either as JSON in the launch intent or by id
 * through momentManager.getMoment, and the view is set up only once it exists. The video URL is
 * kept in video_player.tag, and handleVideo, startVideo and downloadMomentVideo all read it from
 * there. Once the first frame renders, a repeating timer moves the seek bar until the activity is
 * destroyed. Events from EventBus about changed moments replace the held model and redraw the
 * counts.
 */
package com.velrito.wittyedu.view.moment

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.widget.SeekBar
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.launchAppSettings
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.common.ext.runGlobalIO
import com.velrito.wittyedu.common.ext.runMain
import com.velrito.wittyedu.common.ext.savePhoto
import com.velrito.wittyedu.common.ext.toDuration
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.common.util.L
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.manager.media.MediaDownloader
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.commentCount
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.ComplaintActivity
import com.velrito.wittyedu.view.common.share.SharePlatform
import com.velrito.wittyedu.view.common.share.ShareTools
import com.velrito.wittyedu.view.dialog.CommentDialog
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.dialog.ShareDialog
import com.velrito.wittyedu.view.dialog.SimplePickerDialog
import com.velrito.wittyedu.widget.video.MediaPlayListenerAdapter
import kotlinx.android.synthetic.main.activity_moment_details.*
import java.io.File
import java.util.Timer
import kotlin.concurrent.timer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Screen that shows a single moment. It is started only through the companion launch helpers,
 * which fill the intent extras that onCreate reads.
 */
@SuppressLint("SetTextI18n")
class MomentDetailsActivity : BaseActivity() {

    companion object {
        private const val TAG = "MomentDetailsActivity"
        private const val EXTRA_MOMENT_MODEL = "extra_moment_model"
        private const val EXTRA_MOMENT_ID = "extra_moment_id"
        private const val EXTRA_OPEN_COMMENT = "extra_open_comment"
        private const val EXTRA_COMMENT_ID = "extra_comment_id"
        /**
         * Timer period for progress updates, passed to kotlin.concurrent.timer as milliseconds.
         */
        private const val PROGRESS_BAR_REFRESH_PERIOD = 33L

        /**
         * Sends the whole model as JSON, so onCreate can draw it at once without a network call.
         */
        fun launch(context: Context, momentModel: MomentModel) {
            context.startActivity(Intent(context, MomentDetailsActivity::class.java).apply {
                putExtra(EXTRA_MOMENT_MODEL, momentModel.toJson())
            })
        }

        /**
         * Sends only the id, so onCreate must fetch the moment first. openComment opens the
         * comment dialog after loading, and a non-empty commentId also opens ReplyDetailsActivity
         * for that comment.
         */
        fun launchForId(context: Context, momentId: String, openComment: Boolean = false, commentId: String? = null) {
            context.startActivity(Intent(context, MomentDetailsActivity::class.java).apply {
                putExtra(EXTRA_MOMENT_ID, momentId)
                putExtra(EXTRA_OPEN_COMMENT, openComment)
                putExtra(EXTRA_COMMENT_ID, commentId)
            })
        }
    }

    /**
     * Null until the model is read or fetched. Every listener checks for null because the id path
     * fills this field later, in an async callback.
     */
    private var momentModel: MomentModel? = null
    /**
     * Created at the first rendered frame and cancelled in onDestroy. Only one timer is live at a
     * time.
     */
    private var timer: Timer? = null
    /**
     * True while the user drags the seek bar, so timer ticks don't move the thumb under the
     * finger.
     */
    private var trackingSeek = false
    private var openComment = false
    private var commentId: String? = null
    /**
     * A single dialog instance, reused by the launch option and by the comment button.
     */
    private val commentDialog: CommentDialog by lazy { CommentDialog() }
    private val sharedTools by lazy { ShareTools(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_details)
        fullscreen(false)
        title_bar.padding(top = statusBarHeight)

        // 恢复数据
        if (savedInstanceState != null) {
            // The model was saved with putSerializable as a String, so getString reads it back
            // under the same key.
            momentModel = savedInstanceState.getString(EXTRA_MOMENT_MODEL)?.fromJson(MomentModel::class.java)
            openComment = savedInstanceState.getBoolean(EXTRA_OPEN_COMMENT, false)
            commentId = savedInstanceState.getString(EXTRA_COMMENT_ID)
        } else {
            momentModel = intent.getStringExtra(EXTRA_MOMENT_MODEL)?.fromJson(MomentModel::class.java)
            openComment = intent.getBooleanExtra(EXTRA_OPEN_COMMENT, false)
            commentId = intent.getStringExtra(EXTRA_COMMENT_ID)
        }
        // Model missing means the screen was opened by id. Setup waits for the fetch, and if the
        // id is empty or the fetch returns null the view stays unfilled.
        if (momentModel == null) {
            val id = if (savedInstanceState != null) savedInstanceState.getString(EXTRA_MOMENT_ID)
            else intent.getStringExtra(EXTRA_MOMENT_ID)
            if (!id.isNullOrEmpty()) {
                // The callback repeats the synchronous branch below. Inside this lambda `this` is
                // the activity, so this.momentModel is the field just assigned.
                momentManager.getMoment(lifecycleScope, id) { _, momentModel ->
                    if (momentModel != null) {
                        this@MomentDetailsActivity.momentModel = momentModel
                        initView()
                        handleVideo()
                        if (openComment) commentDialog.setMomentModel(this.momentModel!!).show(
                            supportFragmentManager,
                            "MomentComment"
                        )
                        if (!commentId.isNullOrEmpty()) {
                            ReplyDetailsActivity.launchForId(
                                this@MomentDetailsActivity,
                                this.momentModel!!,
                                commentId!!
                            )
                        }
                    }
                }
            }
        } else {
            initView()
            handleVideo()
            momentModel?.let {
                if (openComment) commentDialog.setMomentModel(it).show(supportFragmentManager, "MomentComment")
                if (!commentId.isNullOrEmpty()) {
                    ReplyDetailsActivity.launchForId(this, it, commentId!!)
                }
            }
        }

        // Listeners are attached right away, even before an id fetch finishes. This is why each
        // click handler returns early when momentModel is null.
        initListener()
        // Registration is paired with unregister in onDestroy. Without the unregister, EventBus
        // would keep the destroyed activity referenced.
        EventBus.getDefault().register(this)
    }

    /**
     * Only the model and the id are saved. After recreation openComment is false and commentId is null, so the
     * comment dialog and reply screen are not opened again.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saved under the same key the intent uses, so the restore branch in onCreate parses it
        // the same way.
        outState.putSerializable(EXTRA_MOMENT_MODEL, momentModel?.toJson())
        // Copied from the original intent. A recreated activity whose model was never saved can
        // then still fetch by id.
        outState.putString(EXTRA_MOMENT_ID, intent.getStringExtra(EXTRA_MOMENT_ID))
    }

    /**
     * Fills the static content and stores the video URL in the player's tag. The URL is taken only
     * when the first media item has type 3 and a non-null video.
     */
    private fun initView() {
        tv_content.text = momentModel?.text
        // The @name label is set only for category 2, and falls back to the default text when no
        // teacher name exists.
        if (momentModel?.category == 2) {
            tv_name.text = "@${momentModel?.userInfo?.teacherInfo?.name ?: "未知"}"
        }
        refreshUI()
        momentModel?.contents?.let { data ->
            if (data.isNotEmpty()) {
                val media = data.first()
                if (media.type == 3) {
                    media.video?.let { url ->
                        video_player.tag = url
                    }
                }
            }
        }
    }

    /**
     * Wires the title bar, action buttons, seek bar and player callbacks. None of these need a
     * model to attach.
     */
    private fun initListener() {
        title_bar.setLeftClickListener { finish() }
        title_bar.setRightClickListener {
            momentModel ?: return@setRightClickListener
            val isOwnMoment = momentModel?.user == accountManager.currentAccount?.id
            // The picker reports a position index, so the same index means different actions. For
            // your own moment 0 deletes and 1 reports, while for anyone else's moment 0 reports.
            val list = if (isOwnMoment) arrayOf("删除", "举报") else arrayOf("举报")
            SimplePickerDialog(this, list) {
                if (isOwnMoment) {
                    when (it) {
                        0 -> deleteMoment()
                        1 -> momentModel?.id?.let { momentId ->
                            ComplaintActivity.launchForMoment(
                                this,
                                momentId
                            )
                        }
                    }
                } else {
                    when (it) {
                        0 -> momentModel?.id?.let { momentId ->
                            ComplaintActivity.launchForMoment(
                                this,
                                momentId
                            )
                        }
                    }
                }
            }.show()
        }

        tv_like.setOnClickListener { clickLike() }
        tv_comment.setOnClickListener { clickComment() }
        tv_trans.setOnClickListener { clickTrans() }

        // Kept disabled until onRenderedFirstFrame knows the duration and sets max. Before then,
        // seeking would have no valid range.
        seek_bar.isEnabled = false
        seek_bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                trackingSeek = true
            }

            // Seeks once, on release, to the progress value, which uses the player's position
            // units.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                video_player.seekTo(seek_bar.progress)
                trackingSeek = false
            }

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
        })
        // Taps are ignored while the loading view shows, so play and pause can't toggle before the
        // first frame.
        video_player.setOnClickListener {
            if (!av_loading.isShown) {
                handleVideo()
            }
        }
        video_player.setListener(object : MediaPlayListenerAdapter() {
            override fun onLoadingChanged(isLoading: Boolean) {}

            override fun onSeekProcessed() {}

            override fun onRenderedFirstFrame() {
                val currentPosition = video_player.currentPosition
                val videoDuration = video_player.duration
                av_loading.hide()
                seek_bar.isEnabled = true
                // The bar uses the same units as the player's position and duration. For example,
                // a duration of 15000 gives a max of 15000, and releasing the thumb halfway seeks
                // to 7500.
                seek_bar.max = videoDuration.toInt()
                tv_current_progress.text = currentPosition.toDuration()
                tv_total_progress.text = videoDuration.toDuration()
                // Fires about 30 times a second (1000 / 33 ≈ 30). Ticks run on a timer thread, so
                // the UI work is posted with runMain. Each loop renders a first frame again, so the
                // last loop's timer is cancelled first.
                timer?.cancel()
                timer = timer(period = PROGRESS_BAR_REFRESH_PERIOD) {
                    runMain {
                        if (video_player?.isPlaying == true) {
                            // 不处于seek状态才进行刷新
                            if (!trackingSeek) {
                                refreshSeekBar()
                            }
                        }
                    }
                }
            }

            override fun onPrepared() {}

            // Starting again at the end makes the video loop, and each loop passes through
            // onRenderedFirstFrame again.
            override fun onCompletion() {
                startVideo()
            }
        })

    }

    /**
     * Derives every counter label from the model and is called again whenever the model is
     * replaced. A shareCount of 0 or null shows the default share label, while 5 shows "5".
     */
    private fun refreshUI() {
        tv_like.text = momentModel?.likeCount?.toString() ?: "点赞"
        if (momentModel?.liked == true) {
            tv_like.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.svg_liked_details, 0, 0)
        } else {
            tv_like.setCompoundDrawablesRelativeWithIntrinsicBounds(0, R.drawable.svg_like_details, 0, 0)
        }
        tv_comment.text = momentModel?.commentCount?.toString() ?: "评论"
        if ((momentModel?.shareCount ?: 0) > 0) tv_trans.text = (momentModel?.shareCount?.toString() ?: "转发")
        else tv_trans.text = "转发"
    }

    /**
     * Runs on the main thread through runMain from the timer. The null-safe calls fall back to 0
     * if the player view is gone.
     */
    internal fun refreshSeekBar() {
        tv_current_progress.text = video_player?.currentPosition?.toDuration()
        seek_bar.progress = video_player?.currentPosition?.toInt() ?: 0
    }

    /**
     * Reloads the source from the tag on every call, so it works both for the first start and for
     * restarting after completion. A tag that isn't a String does nothing.
     */
    internal fun startVideo() {
        video_player?.tag?.let { dataSource ->
            if (dataSource is String) {
                video_player?.setDataSource(Uri.parse(dataSource))
                video_player?.start()
            }
        }
    }

    /**
     * Resumes any paused video on return, whether the pause came from onPause or from a tap.
     */
    override fun onResume() {
        super.onResume()
        if (video_player.isPausing) handleVideo()
    }

    /**
     * Pauses through handleVideo so the play icon shows as well.
     */
    override fun onPause() {
        super.onPause()
        if (video_player.isPlaying) handleVideo()
    }

    /**
     * The timer is cancelled before the player is released, so no later tick reads a released
     * player.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)

        // The timer thread runs separately from the activity, so without this cancel it would keep
        // posting updates after the activity is destroyed.
        timer?.cancel()
        timer = null
        if (video_player.isPlaying) video_player.stop()
        video_player.release()
    }

    /**
     * A three-way toggle. Playing leads to pause and shows the play icon. Paused leads to resume.
     * Any other state, such as not yet loaded, loads the source from the tag and starts.
     */
    private fun handleVideo() {
        when {
            video_player.isPlaying -> {
                iv_play.visible()
                video_player.pause()
            }
            video_player.isPausing -> {
                iv_play.gone()
                video_player.start()
            }
            else -> {
                iv_play.gone()
                startVideo()
            }
        }
    }

    /**
     * Closes the screen only when the delete succeeds. On failure it stays open and shows the
     * server's message or a default one.
     */
    internal fun deleteMoment() {
        momentModel?.let {
            showLoading()
            momentManager.deleteMoment(lifecycleScope, it.id) { isSuccess, desc ->
                dismissLoading()
                if (isSuccess) finish()
                else toast(desc ?: "删除失败")
            }
        }
    }

    /**
     * Chooses unlike or like from the current liked flag. This method never changes momentModel or
     * the labels; in this class refreshUI runs only from initView and onEventBus.
     */
    private fun clickLike() {
        momentModel?.let {
            if (it.liked) {
                showLoading()
                momentManager.unlikeMoment(lifecycleScope, it) { model, e ->
                    dismissLoading()
                    if (model == null) {
                        toast(e?.localizedDescription ?: "取消点赞失败")
                    }
                }
            } else {
                showLoading()
                momentManager.likeMoment(lifecycleScope, it) { model, _, e ->
                    dismissLoading()
                    if (model == null) {
                        toast(e?.localizedDescription ?: "点赞失败")
                    }
                }
            }
        }
    }

    private fun clickComment() {
        momentModel?.let {
            commentDialog.setMomentModel(it).show(supportFragmentManager, "MomentComment")
        }
    }

    /**
     * Offers two share targets and a download. A null model makes any choice do nothing.
     */
    private fun clickTrans() {
        ShareDialog(this).setShareTypeList(
            arrayListOf(
                ShareDialog.ShareType.WX_IM,
                ShareDialog.ShareType.WX_TIMELINE,
                ShareDialog.ShareType.DOWNLOAD
            )
        )
            .setOnSelectListener { type ->
                momentModel?.let { model ->
                    when (type) {
                        ShareDialog.ShareType.WX_IM, ShareDialog.ShareType.WX_TIMELINE -> {
                            showLoading()
                            // A null text becomes empty. An empty name gives a description of just
                            // "@".
                            val content = model.text ?: ""
                            val name = model.userInfo?.teacherInfo?.name ?: ""
                            val description = "@$name"
                            val platform =
                                if (type == ShareDialog.ShareType.WX_IM) SharePlatform.WECHAT
                                else SharePlatform.TIMELINE
                            // Uses the first media item's image as a 200x200 thumbnail. If there
                            // is no image the share goes ahead with a null bitmap.
                            getBitmapByImageUrl(
                                model.contents?.firstOrNull()?.image,
                                200,
                                200
                            ) { bitmap ->
                                dismissLoading()
                                sharedTools.share(
                                    "https://www.moments.example/static/vue-share?momentId=${model.id}",
                                    content,
                                    description,
                                    bitmap,
                                    platform
                                )
                                // Reported after the share call returns, whatever the share's
                                // result. The reply is ignored.
                                momentManager.shareMoment(lifecycleScope, model) { _, _ -> }
                            }
                        }
                        // Download runs only after storage permission is granted, since the video
                        // is saved to the gallery.
                        ShareDialog.ShareType.DOWNLOAD -> {
                            checkPermissions {
                                downloadMomentVideo()
                            }
                        }
                    }
                }
            }.show()
    }

    /**
     * Always calls completion exactly once on the main thread, except when the URL is null or
     * empty. In that case it calls completion(null) at once, on the caller's thread.
     */
    internal fun getBitmapByImageUrl(
        imageUrl: String?,
        width: Int,
        height: Int,
        completion: (Bitmap?) -> Unit
    ) {
        if (imageUrl.isNullOrEmpty()) {
            completion(null)
            return
        }
        // Glide's submit().get() blocks, so the load runs on IO. Tying it to lifecycleScope
        // cancels it when the activity is destroyed.
        lifecycleScope.launch(Dispatchers.IO) {
            // 图片加载失败时以空图回调
            val bitmap = try {
                Glide.with(this@MomentDetailsActivity)
                    .asBitmap()
                    .load(imageUrl)
                    .submit(width, height)
                    .get()
            } catch (e: Exception) {
                null
            }
            // Moves back to Main so completion can touch views and dismiss the loading dialog.
            withContext(Dispatchers.Main) {
                completion(bitmap)
            }
        }
    }

    /**
     * Downloads the URL held in the player tag, then saves the file to the gallery. Progress is
     * only logged, and every result path dismisses the loading dialog and shows a toast.
     */
    internal fun downloadMomentVideo() {
        video_player.tag?.let { dataSource ->
            if (dataSource is String) {
                showLoading("下载中...")
                runGlobalIO {
                    MediaDownloader.INSTANCE.downloadMedia(
                        dataSource,
                        { progress ->
                            L.d(TAG, "moment downloading --${progress}")
                        },
                        { file, error ->
                            runMain {
                                // Success needs both a file and a null or empty error. A file that
                                // comes with an error message still counts as a failure.
                                if (file != null && error.isNullOrEmpty()) {
                                    // 添加视频类型
                                    val newFile = File(file.absolutePath + ".mp4")
                                    // The rename adds the extension to the full path, so
                                    // /cache/abc becomes /cache/abc.mp4. If the rename fails,
                                    // nothing is saved.
                                    if (file.renameTo(newFile)) {
                                        newFile.absolutePath.savePhoto { isSuccess, desc ->
                                            dismissLoading()
                                            if (isSuccess) {
                                                toast("下载成功,已保存到相册")
                                                // The copy in the gallery remains, so the renamed
                                                // local file is removed.
                                                newFile.delete()
                                            } else toast(desc ?: "下载失败")
                                        }
                                    } else {
                                        dismissLoading()
                                        toast("下载失败")
                                    }
                                } else {
                                    dismissLoading()
                                    toast(error ?: "下载失败")
                                }
                            }
                        })
                }
            }
        }
    }

    /**
     * Calls callBack only when both storage permissions are granted. Otherwise it explains the
     * problem and offers a way forward.
     */
    internal fun checkPermissions(callBack: (() -> Unit)? = null) {
        requestPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        ) { isGranted, neverAgain ->
            if (isGranted) {
                callBack?.invoke()
            } else {
                CustomDialog(this).setMessage(
                    "当前状态无法存储，请尝试以下方案解决：\n" +
                            "1、未开启存储权限：在设置应用权限中允许使用存储权限",
                    Gravity.START
                )
                    .setConfirmListener("设置权限") {
                        // If the user chose never to be asked again, a new request can't show the
                        // prompt, so only app settings can grant it. Otherwise it asks again,
                        // recursing with the same callback.
                        if (neverAgain) {
                            launchAppSettings()
                        } else {
                            checkPermissions(callBack)
                        }
                    }
                    .setCancelListener("取消")
                    .show()
            }
        }
    }

    /**
     * Delivered on the main thread, so refreshUI may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_info_changed" -> {
                (event.obj1 as? MomentModel)?.let {
                    // Only events about the moment shown here are applied. Other moments are
                    // ignored, and so is every event while momentModel is still null.
                    if (momentModel?.id == it.id) {
                        momentModel = it
                        refreshUI()
                    }
                }
            }
        }
    }

}
