/*
 * Shows one comment with its replies in a refreshable list, with the comment itself as row 0 and
 * the fetched replies after it. The comment arrives as JSON in the launch intent, or is fetched by
 * id together with the moment before the view is set up. The `comment` field is shared state: the
 * bottom bar counters, the reply prompt, reply posting and the head row all read it. New replies
 * come back from CommentInputActivity as a result, are posted through momentManager and are
 * inserted locally instead of reloading the list.
 */
package com.velrito.wittyedu.view.moment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getCommentReplies
import com.velrito.wittyedu.net.http.getMomentAndComment
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.CommentInputActivity
import com.velrito.wittyedu.view.moment.adapter.ReplayDetailsAdapter
import kotlinx.android.synthetic.main.activity_reply_details.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReplyDetailsActivity : BaseActivity() {

    private var momentModel : MomentModel? = null
    /**
     * The head comment whose replies are listed. It stays null until the id-based fetch finishes,
     * so readers guard against null.
     */
    internal var comment : CommentModel? = null

    /**
     * Set only on the launchForId path.
     */
    private var commentId : String? = null
    /**
     * Built lazily on first use in initView. Each row's like tap is passed to clickCommentLike.
     */
    internal val adapter : ReplayDetailsAdapter by lazy { ReplayDetailsAdapter(::clickCommentLike) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reply_details)

        // A saved-state value takes precedence over the intent extra. Only the comment is saved,
        // so the moment always comes from the intent.
        momentModel = (savedInstanceState?.getString(EXTRA_MOMENT) ?: intent.getStringExtra(EXTRA_MOMENT))?.fromJson(MomentModel::class.java)
        comment = (savedInstanceState?.getString(EXTRA_COMMENT) ?: intent.getStringExtra(EXTRA_COMMENT))?.fromJson(CommentModel::class.java)
        // No comment JSON but a moment is present, so this is the launchForId path. An id is
        // needed to fetch the comment before initView can show it.
        if (momentModel != null && comment == null) {
            momentModel?.let { moment ->
                commentId = savedInstanceState?.getString(EXTRA_COMMENT_ID) ?: intent.getStringExtra(EXTRA_COMMENT_ID)
                commentId?.let { id ->
                    showLoading()
                    ApiHelper.INSTANCE.getMomentAndComment(lifecycleScope, moment.id, id) {
                        // The request callback switches to the main thread because it touches
                        // views. On failure the loading indicator is dismissed and nothing else
                        // happens.
                        withContext(Dispatchers.Main) {
                            dismissLoading()
                            if (it.isSuccess) {
                                comment = it.success?.comment
                                initView()
                                loadRefresh()
                            }
                        }
                    }
                }
            }
        } else {
            initView()
            loadRefresh()
        }

        // Listeners are attached at once, even while the fetch is pending. Until `comment` is set,
        // tapping the input does nothing because of its null check.
        initListener()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After recreation the restored comment makes onCreate skip the id fetch.
        outState.putString(EXTRA_COMMENT, comment?.toJson())
    }

    internal fun initView () {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // With animations off, notifyItemChanged rebinds the like and count rows without the
        // default change animation.
        recyclerView.itemAnimator = null

        comment?.let {
            tv_comment_input.text = "回复${it.info.senderName}"
            // The head is shown as the only row before replies load. loadRefresh later replaces
            // the whole list.
            adapter.add(it)
        }

        refreshUI()
    }

    private fun initListener () {
        title_bar.setLeftClickListener({finish()})
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        tv_comment_input.setOnClickListener {
            it.repeatClickLock()
            comment?.let {commentModel ->
                sendComment(commentModel)
            }
        }
    }

    internal fun refreshUI () {
        // Both counters fall back to 0 while no comment is loaded.
        tv_comment_num.text = "${comment?.replyInfo?.count ?: 0}"
        tv_like_num.text = "${comment?.likeCount  ?: 0}"

        val drawableRes = if (comment?.liked == true) R.drawable.svg_liked else R.drawable.svg_like
        tv_like_num.setCompoundDrawablesRelativeWithIntrinsicBounds(drawableRes, 0, 0, 0)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any result other than cancel is handled. Empty or missing text is ignored below.
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == REQUEST_CODE_COMMENT) {
                data?.also {
                    val text: String? = it.getStringExtra("text_content")
                    text?.takeIf { it.isNotEmpty() }?.also {text ->
                        momentModel?.also {
                            showLoading()
                            // Passing `comment` makes the new reply target this head comment, not
                            // the moment.
                            momentManager.sendComment(lifecycleScope, text, it, comment) { moment, reply, error ->
                                dismissLoading()
                                if (moment != null) {
                                    reply?.also {
                                        this@ReplyDetailsActivity.comment?.also {
                                            // The count is updated locally instead of refetched.
                                            // The preview list only grows while it holds fewer
                                            // than 3 entries: with 2 previews the reply becomes
                                            // the third, with 3 the list is unchanged but the
                                            // count still rises.
                                            it.replyInfo.count++
                                            if (it.replyInfo.comments.size < 3)it.replyInfo.comments.add(reply)
                                            // The new reply goes in at index 1, right below the
                                            // head comment. The head row
                                            // is refreshed so its reply count updates.
                                            if (adapter.items.size > 0) {
                                                adapter.add(1, reply)
                                                adapter.notifyItemChanged(adapter.indexOf(it))

                                                // Scrolls back to the head so the head and the reply
                                                // just inserted at position 1 are visible.
                                                recyclerView.scrollToPosition(0)
                                                refreshUI()
                                            }
                                        }
                                    }
                                } else {
                                    toast(error?.localizedDescription ?: "评论失败")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载消息
     */
    internal fun loadRefresh() {
        // The `comment!!` uses below rely on this check. `comment` is never set back to null after
        // loading.
        if (comment == null)return

        refresh_layout.isRefreshing = true
        ApiHelper.INSTANCE.getCommentReplies(lifecycleScope, comment!!.id) {

            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                if (it.isSuccess) {
                    it.success?.also {
                        // The count is overwritten with the fetched size. For example, 5 replies
                        // returned sets the count to 5, whatever it was before.
                        comment!!.replyInfo.count = it.size
                        val comments = ArrayList<CommentModel?>(it)
                        // Keeps the head at index 0 and the replies after it. Reply insertion at 1
                        // and the position-0 check in clickCommentLike depend on this order.
                        comments.add(0, comment)
                        adapter.reset(comments)

                        refreshUI()
                    }
                } else {
                    toast(it.failure?.localizedDescription ?: "加载失败")
                }
            }
        }
    }
    private fun sendComment (commentModel: CommentModel? = null) {
        // The prompt names the replied-to sender when a comment is given, otherwise it shows the
        // default prompt. The result returns to onActivityResult under REQUEST_CODE_COMMENT.
        CommentInputActivity.launch(this, commentModel?.let { "回复${it.info.senderName}："} ?: "说点有趣的", requestCode = REQUEST_CODE_COMMENT)
    }


    /**
     * The current `liked` state decides whether to unlike or like. On success the row found by
     * indexOf is rebound. If that row is the head, the bottom bar is refreshed too, since its like
     * count and icon read the same comment.
     */
    internal fun clickCommentLike (commentModel:CommentModel?) {
        commentModel?.let {
            if (it.liked) {
                showLoading()
                momentManager.unlikeComment(lifecycleScope, it) {moment, error ->
                    dismissLoading()
                    if (moment != null) {
                        val position = adapter.indexOf(it)
                        adapter.notifyItemChanged(position)
                        if (position == 0) refreshUI()
                    } else {
                        toast(error?.localizedDescription ?: "取消点赞失败")
                    }
                }
            } else {
                showLoading()
                momentManager.likeComment(lifecycleScope, it) {moment, error ->
                    dismissLoading()
                    if (moment != null) {
                        val position = adapter.indexOf(it)
                        adapter.notifyItemChanged(position)
                        if (position == 0) refreshUI()
                    } else {
                        toast(error?.localizedDescription ?: "点赞失败")
                    }
                }
            }
        }
    }


    companion object {
        /**
         * These keys are shared by the launch helpers, onCreate and onSaveInstanceState.
         */
        private const val EXTRA_MOMENT = "extra_moment"
        private const val EXTRA_COMMENT = "extra_comment"
        private const val EXTRA_COMMENT_ID = "extra_comment_id"
        private const val REQUEST_CODE_COMMENT = 400

        /**
         * Passes the full comment, so onCreate skips the fetch and loads replies at once.
         */
        fun launch(context: Context, momentModel: MomentModel, comment: CommentModel) {
            Intent(context, ReplyDetailsActivity::class.java).apply {
                putExtra(EXTRA_MOMENT, momentModel.toJson())
                putExtra(EXTRA_COMMENT, comment.toJson())
                context.startActivity(this)
            }
        }

        /**
         * Passes only the comment id. onCreate fetches the comment together with the moment before
         * showing anything.
         */
        fun launchForId(context: Context, momentModel: MomentModel, commentId: String) {
            Intent(context, ReplyDetailsActivity::class.java).apply {
                putExtra(EXTRA_MOMENT, momentModel.toJson())
                putExtra(EXTRA_COMMENT_ID, commentId)
                context.startActivity(this)
            }
        }
    }

}
