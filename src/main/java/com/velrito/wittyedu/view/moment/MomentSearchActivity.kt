/*
 * Searches moments and shows the results in a two-column grid that loads more pages as the user
 * scrolls. The search bar callback calls loadRefresh, which clears the list and loads the first
 * page. The adapter's load-more listener then calls loadMore for each following page. Both methods
 * pick a path from the stored keywords: the exact keyword 老师 pages through getAllMoments by page
 * number, and any other keyword uses momentManager.searchMoments with the last item's createdTime
 * as the cursor. Like taps go to momentManager, and EventBus events insert new moments or replace
 * changed ones in place.
 */
package com.velrito.wittyedu.view.moment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.showKeyboard
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getAllMoments
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.moment.adapter.TeacherMomentAdapter
import com.velrito.wittyedu.widget.WittySearchBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MomentSearchActivity : BaseActivity() {

    companion object {
        private const val TAG = "MomentSearchActivity"
        private const val PAGE_SIZE = 10

        fun launch(context: Context) {
            context.startActivity(Intent(context, MomentSearchActivity::class.java))
        }
    }

    /**
     * Number of the last page loaded on the 老师 path. loadRefresh resets it to 1, and loadMore
     * raises it only after a successful response, so a failed page is requested again on retry.
     */
    var pageIndex: Int = 1

    private val adapter: TeacherMomentAdapter by lazy { TeacherMomentAdapter() }
    /**
     * Keyword of the latest search. loadMore reads it so it keeps the same path and query as the
     * refresh that filled the list.
     */
    private var keywords: String = ""

    /**
     * Built once on first use and reused for every empty or failed result.
     */
    private val emptyView: View by lazy {
        val emptyView = View.inflate(this, R.layout.loding_empty_view, null)
        emptyView.findViewById<TextView>(R.id.tv_message).text = "暂无该搜索内容哦~"
        emptyView
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_moment_search)
        initView()
        initListener()

        // Registered after the views and adapter are set up, because onEventBus changes both.
        // onDestroy unregisters it so the bus stops delivering events to a destroyed activity.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, the setData replacements made in onEventBus redraw without a
        // change animation.
        findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        // The swipe gesture is off. The layout serves only as a spinner, which loadRefresh turns
        // on and its callbacks turn off.
        findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isEnabled = false
        // 延迟唤起键盘
        findViewById<EditText>(R.id.edit).post {
            findViewById<EditText>(R.id.edit).showKeyboard()
        }
    }

    private fun initListener() {
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            finish()
        }
        // The adapter's load-more module calls this when the user nears the end of the list. Every
        // path in loadMore must end with loadMoreComplete, loadMoreEnd or loadMoreFail.
        adapter.loadMoreModule.setOnLoadMoreListener(::loadMore)
        // Only these two child ids are passed to the click listener below.
        adapter.addChildClickViewIds(R.id.ll_like, com.velrito.push.R.id.image)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                com.velrito.push.R.id.image -> {
                    MomentDetailsActivity.launch(this, adapter.getItem(position))
                }
                R.id.ll_like -> {
                    clickLike(adapter.getItem(position))
                }
            }

        }
        findViewById<WittySearchBar>(R.id.searchBar).onClickSearchCallback = { keywords ->
            loadRefresh(keywords)
        }

    }

    /**
     * The list and empty view are cleared first, so a new search never shows rows or the empty
     * message left from the previous one.
     */
    private fun loadRefresh(keywords: String) {
        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        refreshLayout.isRefreshing = true
        this.keywords = keywords
        adapter.setList(null)
        adapter.removeEmptyView()
        // The teacher path runs only on an exact match of the whole keyword.
        if (keywords == "老师") {
            pageIndex = 1
            ApiHelper.INSTANCE.getAllMoments(
                lifecycleScope,
                pageIndex,
                PAGE_SIZE
            ) { result ->
                withContext(Dispatchers.Main) {
                    findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    if (result.isSuccess) {
                        // Null data is handled like an empty page and shows emptyView.
                        val list = result.success?.data
                        adapter.setList(list)
                        if (list.isNullOrEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                }
            }
        } else {
            // The adapter was cleared above, so lastTime here is always 0L and the search starts
            // from the first result.
            val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L

            momentManager.searchMoments(
                lifecycleScope,
                keywords, lastTime, true, PAGE_SIZE
            ) { list, error ->
                findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                if (!error.isNullOrEmpty()) {
                    adapter.setEmptyView(emptyView)
                } else {
                    adapter.setList(list)
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        if (keywords == "老师") {
            // Requests pageIndex + 1 without changing pageIndex yet. For example, with pageIndex
            // at 2 it asks for page 3 and sets pageIndex to 3 only on success.
            ApiHelper.INSTANCE.getAllMoments(
                lifecycleScope,
                pageIndex + 1,
                PAGE_SIZE
            ) { result ->
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        pageIndex += 1
                        val list = result.success?.data
                        if (list.isNullOrEmpty()) {
                            adapter.loadMoreModule.loadMoreEnd(false)
                        } else {
                            adapter.addData(list)
                            // A short page marks the end. With PAGE_SIZE 10, a page of 7 items
                            // calls loadMoreEnd, while exactly 10 calls loadMoreComplete and
                            // allows another request, which may come back empty.
                            if (list.size < PAGE_SIZE) {
                                adapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                adapter.loadMoreModule.loadMoreComplete()
                            }
                        }
                    } else {
                        adapter.loadMoreModule.loadMoreFail()
                    }

                }
            }
        } else {
            // The cursor is the createdTime of the last item shown, so the next page continues
            // after it.
            val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L

            momentManager.searchMoments(
                lifecycleScope,
                keywords, lastTime, false, PAGE_SIZE
            ) { list, error ->
                if (!error.isNullOrEmpty()) {
                    adapter.loadMoreModule.loadMoreFail()
                } else if (list.isNullOrEmpty()) {
                    adapter.loadMoreModule.loadMoreEnd(false)
                } else {
                    adapter.addData(list)
                    if (list.size < PAGE_SIZE) {
                        adapter.loadMoreModule.loadMoreEnd(false)
                    } else {
                        adapter.loadMoreModule.loadMoreComplete()
                    }
                }
            }
        }
    }

    private fun clickLike(momentModel: MomentModel) {
        // Chooses unlike or like from the current liked state. The loading indicator stays up
        // until the callback runs. On failure this method only shows a toast and does not change
        // any adapter rows itself.
        if (momentModel.liked) {
            // 已提交点赞，现在取消
            showLoading()
            momentManager.unlikeMoment(lifecycleScope, momentModel) { updateItem, error ->
                dismissLoading()
                if (updateItem == null) {
                    toast(error?.localizedDescription ?: "取消点赞失败")
                }
            }
        } else {
            // 未提交点赞，现在提交
            showLoading()

            momentManager.likeMoment(lifecycleScope, momentModel) { updateItem, _, error ->
                dismissLoading()
                if (updateItem == null) {
                    toast(error?.localizedDescription ?: "点赞失败")
                }
            }
        }
    }

    /**
     * ThreadMode.MAIN delivers events on the main thread, so the adapter and RecyclerView can be
     * changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_added" -> {
                // An event whose obj1 is not a MomentModel is ignored.
                val item = event.obj1 as? MomentModel ?: return
                adapter.addData(0, item)
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
            }
            "event_moment_info_changed" -> {
                val item = event.obj1 as? MomentModel ?: return
                // Matches by id because the event carries a different object. Moments that are not
                // in the current results are ignored.
                val oldModel = adapter.data.find { it.id == item.id } ?: return
                val position = adapter.getItemPosition(oldModel)
                if (position < 0) return
                adapter.setData(position, item)
            }
        }
    }
}
