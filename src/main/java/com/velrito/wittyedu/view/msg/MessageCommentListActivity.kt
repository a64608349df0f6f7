/*
 * Lists the user's comment notices in pages, filling the list from the local database first and
 * then from noticeManager's remote fetch. onCreate sets up the views and listeners before calling
 * loadRefresh, swipe-to-refresh reruns it, and the adapter's load-more hook calls loadMore. Both
 * loads use the last shown item's createdTime as their cursor, so what the adapter already holds
 * decides the next request.
 */
package com.velrito.wittyedu.view.msg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.account.noticeManager
import com.velrito.wittyedu.manager.other.LinkHandler
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.msg.adapter.MessageCommentAdapter
import com.velrito.wittyedu.widget.TitleBar

class MessageCommentListActivity : BaseActivity() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, MessageCommentListActivity::class.java))
        }

        /**
         * Number of items asked for per request; loadMore treats a page shorter than this as the
         * end of the list.
         */
        private const val PAGE_SIZE = 10
    }

    private val adapter: MessageCommentAdapter by lazy { MessageCommentAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_comment_list)
        initView()
        initListener()

        loadRefresh()
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@MessageCommentListActivity)
            adapter = this@MessageCommentListActivity.adapter
            itemAnimator = null
        }

        // Cached comment notices are shown at once, and loadRefresh's remote result replaces them
        // when it arrives.
        val localData = noticeManager.getNoticesFromDB(0,
            true, PAGE_SIZE, listOf(NoticeModel.Type.COMMENT))
        adapter.setList(localData)
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }

        adapter.setOnItemClickListener { _, view, position ->
            val noticeModel = adapter.getItem(position)
            // The notice is marked read before either screen opens.
            noticeManager.read(noticeModel)
            // A notice with a non-empty url opens through the link handler; otherwise its content
            // is shown in MessageDetailActivity.
            if (!noticeModel.url.isNullOrEmpty()) {
                // link
                LinkHandler.handleSchema(this, noticeModel.url!!)
            } else {
                MessageDetailActivity.launch(this, noticeModel)
            }
        }
    }

    private fun loadRefresh() {
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true

        // The cursor is the last shown item's createdTime, or 0 when the list is empty, as on a
        // first start with no cached notices.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0
        noticeManager.getNotices(lifecycleScope, lastTime,
            true, PAGE_SIZE, listOf(NoticeModel.Type.COMMENT)) { _, notices ->

            findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            // On a null or empty result, the current list is left as it is and the empty layout is
            // set on the adapter.
            if (notices.isNullOrEmpty()) {
                adapter.setEmptyView(R.layout.loding_empty_view)
            } else {
                adapter.setList(notices)
            }
        }
    }

    private fun loadMore() {
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0
        noticeManager.getNotices(lifecycleScope, lastTime,
            false, PAGE_SIZE, listOf(NoticeModel.Type.COMMENT)) { _, notices ->

            if (notices.isNullOrEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(notices)
                // With PAGE_SIZE 10, a page of 7 items ends loading for good, while a full page of
                // 10 lets the user load again.
                if (notices.size < PAGE_SIZE) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        }
    }

}
