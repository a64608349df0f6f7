/*
 * Shows a screen listing notices of type EVALUATE, ten per page. On creation it first fills the
 * adapter from the local database, then starts a network refresh whose callback replaces the list.
 * Pull-to-refresh repeats that refresh, and scrolling to the end asks for the next page and
 * appends it. Each page request passes the createdTime of the adapter's last item as its end
 * value, or 0 when the list is empty. Tapping a row marks that notice read and opens a web page
 * for the current account.
 */
package com.velrito.wittyedu.view.msg

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.noticeManager
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.msg.adapter.MessageParentCommentAdapter
import kotlinx.android.synthetic.main.activity_message_parentcomment_list.*

class MessageParentCommentListActivity : BaseActivity() {

    private val adapter: MessageParentCommentAdapter by lazy { MessageParentCommentAdapter() }

    companion object {
        fun launch(context: Context) {
            context.startActivity(
                Intent(
                    context,
                    MessageParentCommentListActivity::class.java
                )
            )
        }

        private const val PAGE_SIZE = 10
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_parentcomment_list)
        this.initView()
        this.initListener()
        // Runs after initView, so the refresh's end value is taken from the database rows already
        // in the adapter.
        this.loadRefresh()
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // Disables item animations, so list replacements and appends are drawn without animated
        // transitions.
        recyclerView.itemAnimator = null

        val notices =
            noticeManager.getNoticesFromDB(
                0L,
                true,
                PAGE_SIZE,
                listOf(NoticeModel.Type.EVALUATE)
            )
        adapter.setList(notices)
    }

    private fun initListener() {
        title_bar.setLeftClickListener {
            finish()
        }
        refresh_layout.setOnRefreshListener {
            this.loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener { this.loadMore() }
        adapter.setOnItemClickListener { _, view, position ->
            val notice = adapter.getItem(position)
            noticeManager.read(notice)

            // Falls back to an empty id when no account is signed in, so the page still opens with
            // an empty teacherId.
            val accountID = accountManager.currentAccount?.id ?: ""

            WebViewActivity.launch(
                this,
                "https://www.eduapp.example/static/vue-public-praise?teacherId=$accountID"
            )
        }
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        val end = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(
            this.lifecycleScope,
            end,
            true,
            PAGE_SIZE,
            listOf(NoticeModel.Type.EVALUATE)
        ) { _, list ->
            refresh_layout.isRefreshing = false
            // A null or empty result only sets the empty view and returns, leaving whatever the
            // adapter already holds in place.
            if (list.isNullOrEmpty()) {
                this.adapter.setEmptyView(R.layout.loding_empty_view)
                return@getNotices
            }
            this.adapter.setList(list)
        }
    }

    private fun loadMore() {
        val end = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(
            this.lifecycleScope,
            end,
            false,
            PAGE_SIZE,
            listOf(NoticeModel.Type.EVALUATE)
        ) { _, list ->
            if (list.isNullOrEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(list)
                // A short page means there is no more data: with PAGE_SIZE 10, a page of 7 ends
                // loading, while a full page of 10 lets another request run.
                if (list.size < PAGE_SIZE) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        }
    }
}
