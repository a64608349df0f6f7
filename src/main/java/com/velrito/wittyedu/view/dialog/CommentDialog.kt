/*
 * Shows a moment's comments in a bottom sheet, with paging, replies, likes and deletion of the
 * user's own comments. The caller sets the moment with setMomentModel before show. onCreateView
 * then builds the views and calls loadRefresh, whose first page replaces the list; loadMore
 * appends pages keyed by the last item's createdTime. Writing a comment goes out to
 * CommentInputActivity and comes back through onActivityResult; tempCommentModel carries the
 * comment being replied to across that round trip. Header counts follow moment changes posted on
 * EventBus. CommentAdapter draws each row and a short reply preview.
 */
package com.velrito.wittyedu.view.dialog

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.imageview.ShapeableImageView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.dip
import com.velrito.wittyedu.common.ext.loadImageForAvatar
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.screenHeight
import com.velrito.wittyedu.common.ext.setColorSpan
import com.velrito.wittyedu.common.ext.toTime
import com.velrito.wittyedu.common.ext.toTimePeriod
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.commentCount
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getMomentComments
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.CommentInputActivity
import com.velrito.wittyedu.view.moment.ReplyDetailsActivity
import com.velrito.wittyedu.widget.ExpandableTextView
import com.velrito.wittyedu.widget.WittyButton
import com.velrito.wittyedu.widget.WittyTextView
import com.wang.avi.AVLoadingIndicatorView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 评论列表
 */
class CommentDialog : BottomSheetDialogFragment() {
    /**
     * REQUEST_CODE_COMMENT links sendComment to onActivityResult. PAGE_SIZE is both the size
     * requested per page and the threshold loadMore uses to detect the last page.
     */
    companion object {
        private const val TAG = "CommentDialog"
        private const val REQUEST_CODE_COMMENT = 400
        private const val PAGE_SIZE = 10
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var tvCommentInput: WittyTextView
    private lateinit var tvCommentTitle: TextView
    private lateinit var tvCommentNum: TextView
    private lateinit var tvLikeNum: TextView
    /**
     * Left visible when a new moment must be loaded; loadRefresh hides it when its first response
     * arrives.
     */
    internal lateinit var avLoading: AVLoadingIndicatorView
    internal val adapter: CommentAdapter by lazy { CommentAdapter() }

    /**
     * 空布局
     */
    internal val emptyView: View by lazy {
        // Inflated once on first use and reused by every refresh that comes back empty.
        val emptyView = View.inflate(requireContext(), R.layout.loding_empty_view_64, null)
        emptyView.findViewById<TextView>(R.id.tv_message).text = "暂无评论"
        emptyView
    }

    /**
     * 错误布局
     */
    internal val errorView: View by lazy {
        val errorView = View.inflate(requireContext(), R.layout.loding_error_view_64, null)
        // Retry reruns the whole first-page load rather than a single page.
        errorView.findViewById<WittyButton>(R.id.btn_refresh).setOnClickListener {
            loadRefresh()
        }
        errorView
    }

    // 当前动态数据
    private var momentModel: MomentModel? = null
    // 上一次加载评论的动态数据，用来判断ID是否有变
    private var lastMomentModel: MomentModel? = null
    /**
     * Lazy, so it is read from momentModel only once, on first access. A later moment set by
     * setMomentModel or onEventBus does not change it. It decides the header title and whether
     * newly written comments are inserted locally.
     */
    private val topCount: Int by lazy {
        momentModel?.info?.commentInfo?.topCount ?: 0
    }
    /**
     * The comment being replied to. sendComment sets it and onActivityResult reads it; null means
     * a top-level comment on the moment. It is reset to null once a send completes.
     */
    private var tempCommentModel: CommentModel? = null

    /**
     * Runs after the dialog exists, so the bottom sheet container can be found and resized here
     * rather than in onCreateView.
     */
    override fun onStart() {
        super.onStart()
        // 设置dialog背景为透明
        val bottomSheet =
            dialog?.window?.findViewById<View>(R.id.design_bottom_sheet)
        bottomSheet?.setBackgroundResource(R.color.transparent)

        // 动态设置高度
        val bottomSheetDialog = dialog as BottomSheetDialog
        // The same container as above, looked up through the dialog delegate so its layout params
        // and behavior can be changed.
        val frameLayout =
            bottomSheetDialog.delegate.findViewById<View>(R.id.design_bottom_sheet)
        if (frameLayout != null) {
            // Height and peek height are set to the same value, so the sheet opens fully expanded
            // at that fixed size rather than stretching to full screen.
            val peekHeight = peekHeight
            val lp = frameLayout.layoutParams
            lp.height = peekHeight
            frameLayout.layoutParams = lp
            val behavior = BottomSheetBehavior.from(frameLayout)
            behavior.peekHeight = peekHeight
            // 初始为展开状态
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Three quarters of the screen, computed with integer division: for a screenHeight of 2000
     * this gives 2000 - 500 = 1500; for 2001 it gives 2001 - 500 = 1501.
     */
    private val peekHeight: Int
        get() {
            return screenHeight - screenHeight / 4
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribed from creation so onEventBus can refresh the header; the subscription is
        // removed in onDestroyView.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_comment, container, false)
        initView(rootView)
        initListener()
        // Loading starts only after initView and initListener, because the response handler uses
        // avLoading, the adapter and the empty and error views.
        loadRefresh()
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(rootView: View) {
        recyclerView = rootView.findViewById(R.id.recyclerView)
        tvCommentInput = rootView.findViewById(R.id.tv_comment_input)
        tvCommentTitle = rootView.findViewById(R.id.tv_comment_title)
        tvCommentNum = rootView.findViewById(R.id.tv_comment_num)
        tvLikeNum = rootView.findViewById(R.id.tv_like_num)
        avLoading = rootView.findViewById(R.id.av_loading)

        // 设置RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(context)
        recyclerView.adapter = adapter
        // With no item animator, the notifyItemChanged calls after a like or reply redraw rows in
        // place.
        recyclerView.itemAnimator = null
        // On first show lastMomentModel is null, so any moment with an id counts as changed and
        // the spinner stays until loadRefresh answers. When the id matches the last loaded one,
        // the spinner is hidden at once.
        if (momentModel != null && momentModel?.id != lastMomentModel?.id) {
            // 有变的话重新加载评论，保持加载中
        } else {
            // 无变的话，直接显示评论
            avLoading.hide()
        }

        // 刷新UI
        refreshUI()
    }

    private fun initListener() {
        tvCommentInput.setOnClickListener {
            // 写评论
            sendComment()
        }

        adapter.loadMoreModule.setOnLoadMoreListener {
            // 加载更多
            loadMore()
        }
        // Tapping a normal comment opens the input as a reply to that comment; featured comments
        // ignore taps.
        adapter.setOnItemClickListener { adapter, view, position ->
            val commentModel = adapter.getItem(position) as CommentModel
            if (commentModel.isTop == true) {
                // 精选评论不操作
                return@setOnItemClickListener
            }
            // Blocks a quick second tap from launching the input activity twice.
            view.repeatClickLock()
            // 回复
            sendComment(adapter.getItem(position) as CommentModel)
        }
        // The listener's return value comes from longClickComment: true consumes the long press,
        // false leaves it unhandled.
        adapter.setOnItemLongClickListener { adapter, _, position ->
            longClickComment(adapter.getItem(position) as CommentModel)
        }
        // Only these two child ids reach the child click listener below.
        adapter.addChildClickViewIds(R.id.tv_like_num, R.id.layout_reply)
        adapter.setOnItemChildClickListener { adapter, view, position ->
            view.repeatClickLock()
            when (view.id) {
                R.id.tv_like_num -> { // 点赞和取消点赞
                    clickCommentLike(adapter.getItem(position) as CommentModel)
                }
                R.id.layout_reply -> { // 进入评论的回复
                    // Reply details need the moment as well, so nothing opens when none is set.
                    momentModel?.let { _momentModel ->
                        ReplyDetailsActivity.launch(view.context, momentModel = _momentModel, comment = adapter.getItem(position) as CommentModel)
                    }
                }
            }

        }

    }

    /**
     * Returns this, so the caller can chain show after setting the moment. Call it before show,
     * because onCreateView loads the comments of whatever moment is set at that time.
     */
    fun setMomentModel(momentModel: MomentModel): CommentDialog {
        this.momentModel = momentModel
        return this
    }

    /**
     * Removes an already added fragment with the same tag first, so showing again replaces the old
     * sheet instead of stacking a second one.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        val transaction = manager.beginTransaction()
        val old = manager.findFragmentByTag(tag)
        // commitAllowingStateLoss lets the removal go through even after state has been saved.
        if (old != null && old.isAdded) {
            transaction.remove(old).commitAllowingStateLoss()
        }
        super.show(manager, tag)
    }

    /**
     * Reads only momentModel and topCount, so it also runs from onEventBus when the moment
     * changes.
     */
    private fun refreshUI() {
        // 头部三个数值
        if (topCount > 0) {
            // With featured comments the title counts those; otherwise it shows the moment's total
            // comment count, 0 when there is no moment.
            tvCommentTitle.text = "精彩评论（${topCount}）"
        } else {
            tvCommentTitle.text = "评论（${momentModel?.commentCount ?: 0}）"
        }
        tvCommentNum.text = "${momentModel?.commentCount ?: 0}"
        tvLikeNum.text = "${momentModel?.likeCount ?: 0}"
        val resId = if (momentModel?.liked == true) R.drawable.svg_liked else R.drawable.svg_like
        // The header like icon sits at the start of the text; item rows put theirs at the end.
        tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(resId, 0, 0, 0)
    }

    /**
     * 刷新数据
     */
    internal fun loadRefresh() {
        if (momentModel == null) {
            return
        }
        adapter.setList(null)
        lastMomentModel = momentModel
        val id = momentModel?.id
        // The list was just cleared, so this is always 0L and the first page starts from the
        // beginning.
        val lastCursor = adapter.data.lastOrNull()?.createdTime ?: 0L
        if (id == null) {
            return
        }
        // Passes true here and false in loadMore; the same PAGE_SIZE is requested both times.
        ApiHelper.INSTANCE.getMomentComments(
            lifecycleScope,
            id,
            lastCursor,
            true,
            PAGE_SIZE
        ) { result ->
            withContext(Dispatchers.Main) {
                avLoading.hide()
                if (result.isSuccess) {
                    val comments = result.success
                    adapter.setList(comments)
                    // setList has already run, so an empty or null result leaves an empty list
                    // with the empty view shown.
                    if (comments.isNullOrEmpty()) {
                        // 没有数据了
                        adapter.setEmptyView(emptyView)
                    }
                } else {
                    // The error view's button calls loadRefresh again.
                    adapter.setEmptyView(errorView)
                }

            }
        }
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        val id = momentModel?.id ?: return
        val lastCursor = adapter.data.lastOrNull()?.createdTime ?: 0L
        ApiHelper.INSTANCE.getMomentComments(
            lifecycleScope,
            id,
            lastCursor,
            false,
            PAGE_SIZE
        ) { result ->
            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    val comments = result.success
                    if (comments.isNullOrEmpty()) {
                        // 没有数据了
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(comments)
                        // A short page means no more data: 7 results with PAGE_SIZE 10 end paging.
                        // Exactly 10 allows one more request, which may come back empty and end
                        // paging then.
                        if (comments.size < PAGE_SIZE) {
                            // 没有数据了
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // 加载错误， 点击重试
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }


    }

    /**
     * 写评论
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            return
        }
        when (requestCode) {
            REQUEST_CODE_COMMENT -> {
                // 写评论完成
                if (data != null) {
                    val textContent = data.getStringExtra("text_content")
                    if (!textContent.isNullOrEmpty()) {
                        momentModel?.let { moment ->
                            (activity as? BaseActivity)?.showLoading()
                            momentManager.sendComment(
                                lifecycleScope,
                                textContent,
                                moment,
                                tempCommentModel
                            ) { result, commentModel, error ->
                                (activity as? BaseActivity)?.dismissLoading()
                                if (result != null) {
                                    // When the moment has featured comments, a successful comment
                                    // is not added to the visible list.
                                    if (commentModel != null && topCount <= 0) { // 精彩评论不插入到list
                                        if (tempCommentModel != null) {
                                            // 评论的评论，并且不是精彩评论的时候，要插入到tempCommentModel的评论回复列表中
                                            tempCommentModel?.replyInfo?.count = (tempCommentModel?.replyInfo?.count?: 0) + 1
                                            tempCommentModel?.replyInfo?.comments?.let { commentList ->
                                                if (commentList.size < 3) {
                                                    commentList.add(commentModel)
                                                }
                                            }
                                            // 刷新评论UI
                                            adapter.notifyItemChanged(adapter.getItemPosition(tempCommentModel))
                                        } else {
                                            // 写评论到对应动态，并且不是精彩评论的时候，要插入到列表中
                                            adapter.addData(0, commentModel)
                                            // New top-level comments go to the head of the list,
                                            // and the view scrolls there so the user sees them.
                                            recyclerView.scrollToPosition(0)
                                        }
                                    }
                                } else {
                                    // Uses the error's description when present, else a fixed
                                    // message.
                                    context?.toast(error?.localizedDescription ?: "评论失败")
                                }
                                tempCommentModel = null
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 评论
     */
    private fun sendComment(commentModel: CommentModel? = null) {
        val hint = if (commentModel != null) {
            "回复${commentModel.info.senderName}："
        } else {
            "说点有趣的"
        }
        CommentInputActivity.launch(
            this,
            hint = hint,
            requestCode = REQUEST_CODE_COMMENT
        )
        tempCommentModel = commentModel
    }

    /**
     * 点赞或取消点赞评论
     */
    private fun clickCommentLike(commentModel: CommentModel?) {
        if (commentModel == null) {
            return
        }
        // In this branch the loading overlay is not shown before the call, though dismissLoading
        // still runs in the callback.
        if (commentModel.liked) {// 取消点赞评论
            momentManager.unlikeComment(lifecycleScope, commentModel) { result, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (result != null) {
                    adapter.notifyItemChanged(adapter.getItemPosition(commentModel))
                } else {
                    context?.toast(error?.localizedDescription ?: "取消点赞失败")
                }
            }
        } else {// 点赞评论
            (activity as? BaseActivity)?.showLoading()
            momentManager.likeComment(lifecycleScope, commentModel) { result, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (result != null) {
                    adapter.notifyItemChanged(adapter.getItemPosition(commentModel))
                } else {
                    context?.toast(error?.localizedDescription ?: "点赞失败")
                }
            }
        }
    }

    /**
     * 长按评论
     * 自己可以删除自己的评论
     */
    private fun longClickComment(commentModel: CommentModel): Boolean {
        // Only the sender can delete. For anyone else it returns false, so no dialog opens and the
        // long press is not consumed.
        if (commentModel.user != accountManager.currentAccount?.id) {
            return false
        }
        CustomDialog(requireContext())
            .setMessage("确定要删除该条评论吗")
            .setConfirmListener("确定") {
                deleteComment(commentModel)
            }
            .setCancelListener("取消").show()
        return true
    }

    private fun deleteComment(commentModel: CommentModel) {
        // Deletion needs the moment as well, so nothing happens without one. The hard cast assumes
        // the host activity is a BaseActivity.
        val momentModel = momentModel ?: return
        (activity as BaseActivity).showLoading()
        momentManager.deleteComment(lifecycleScope, commentModel, momentModel) { result, error ->
            (activity as BaseActivity).dismissLoading()
            if (result != null) {
                // On success only the local row is removed; the list is not reloaded.
                adapter.remove(commentModel)
            } else {
                context?.toast(error?.localizedDescription ?: "删除失败")
            }
        }
    }

    /**
     * Receives events on the main thread, so refreshUI can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        if (event.action == "event_moment_info_changed") {
            // 同一条动态的数据有变时刷新头部
            val model = event.obj1 as? MomentModel
            // Events for other moments are ignored. A matching one replaces momentModel, so the
            // header counts and like icon follow changes made elsewhere.
            if (model != null && momentModel?.id == model.id) {
                momentModel = model
                refreshUI()
            }
        }
    }

    /**
     * Inner class, so rows can read the dialog's state. The LoadMoreModule interface provides the
     * loadMoreModule used for paging.
     */
    inner class CommentAdapter :
        BaseQuickAdapter<CommentModel, BaseViewHolder>(R.layout.item_comment),
        LoadMoreModule {

        private var dp8: Int = 0
        private var dp4: Int = 0
        private var colorTheme: Int = 0
        /**
         * These view fields are overwritten on every convert call, so they only refer to the row
         * being bound at that moment.
         */
        private lateinit var avatar: ShapeableImageView
        private lateinit var tvName: TextView
        private lateinit var tvTime: TextView
        private lateinit var tvLikeNum: TextView
        private lateinit var tvContent: ExpandableTextView
        private lateinit var layoutReply: LinearLayout

        /**
         * The views must be looked up before binding because the fields are shared by all rows.
         */
        override fun convert(holder: BaseViewHolder, item: CommentModel) {
            // 初始化View
            init(holder)
            // 绑定数据
            bind(holder.itemView.context, item)
        }

        private fun init(holder: BaseViewHolder) {
            dp8 = holder.itemView.context.dip(8)
            dp4 = holder.itemView.context.dip(4)
            colorTheme = ContextCompat.getColor(holder.itemView.context, R.color.colorTheme)
            avatar = holder.getView(R.id.avatar)
            tvName = holder.getView(R.id.tv_name)
            tvTime = holder.getView(R.id.tv_time)
            tvLikeNum = holder.getView(R.id.tv_like_num)
            tvContent = holder.getView(R.id.tv_content)
            layoutReply = holder.getView(R.id.layout_reply)
        }

        private fun bind(context: Context, commentModel: CommentModel) {
            avatar.loadImageForAvatar(commentModel.info.senderAvatar)
            tvName.text = commentModel.info.senderName
            tvTime.text =
                "${commentModel.createdTime.toTimePeriod()}${commentModel.createdTime.toTime("HH:mm")}"
            // Shows the number of likes, or the word for "like" when there are none.
            tvLikeNum.text = if (commentModel.likes.isNotEmpty()) {
                commentModel.likes.size.toString()
            } else {
                "点赞"
            }
            val resId = if (commentModel.liked) R.drawable.svg_liked else R.drawable.svg_like
            tvLikeNum.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0)
            tvContent.text = commentModel.info.content
            fillReplies(context, commentModel)


        }

        /**
         * 显示评论回复和1个”全部n条回复>“的View
         */
        private fun fillReplies(context: Context, comment: CommentModel) {
            // Rows are recycled, so reply views added by an earlier bind must be cleared before
            // adding new ones.
            layoutReply.removeAllViews()
            if (comment.replyInfo.comments.isNotEmpty()) {
                layoutReply.visibility = View.VISIBLE
                // 添加评论回复
                for (i in 0 until comment.replyInfo.comments.size) {
                    val tvReply = TextView(context)
                    tvReply.textSize = 12f
                    tvReply.setTextColor(Color.parseColor("#8A929A"))
                    // A negative extra spacing of 1dp packs wrapped lines slightly closer
                    // together.
                    tvReply.setLineSpacing(-tvReply.dip(1).toFloat(), 1f)
                    // 姓名
                    val nameSpan = SpannableString(comment.replyInfo.comments[i].info.senderName)
                    nameSpan.setColorSpan(colorTheme)
                    tvReply.append(nameSpan)
                    // 内容
                    tvReply.append("：" + comment.replyInfo.comments[i].info.content)
                    val params = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    params.setMargins(dp8, dp4, dp8, dp4)
                    layoutReply.addView(tvReply, params)
                }
                // 添加1个”全部n条回复>“
                val tvReply = TextView(context)
                tvReply.textSize = 12f
                tvReply.setTextColor(Color.parseColor("#8A929A"))
                tvReply.setLineSpacing(-tvReply.dip(1).toFloat(), 1f)
                val replySpan = SpannableString("全部${comment.replyInfo.count}条回复>")
                replySpan.setColorSpan(colorTheme)
                tvReply.append(replySpan)
                val params = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                params.setMargins(dp8, dp4, dp8, dp4)
                layoutReply.addView(tvReply, params)
            } else {
                // With no preview replies the block is hidden, even when the reply count is above
                // zero.
                layoutReply.visibility = View.GONE
            }
        }

    }

}
