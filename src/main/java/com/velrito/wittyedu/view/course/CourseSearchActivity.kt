/*
 * Shows a two-column grid of courses that match a search keyword, and loads more results as the
 * user scrolls. A search from the search bar clears the list, shows the refresh spinner and
 * requests the first page. Each later page reuses the stored keyword and passes the created time
 * of the last loaded course as its cursor. Results arrive through a callback on the activity's
 * lifecycle scope and are applied on the main thread. Tapping a course opens it in a web view, but
 * only when the current account has an id.
 */
package com.velrito.wittyedu.view.course

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.gone
import com.velrito.wittyedu.common.ext.showKeyboard
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.model.course.CourseGroup
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.searchCourses
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.course.adapter.SearchCourseAdapter
import kotlinx.android.synthetic.main.activity_course_search.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CourseSearchActivity : BaseActivity() {

    companion object {
        /**
         * Every request asks for this many items, and a page shorter than this tells loadMore that
         * no more results exist.
         */
        private const val PAGE_SIZE = 10

        fun launch(context: Context) {
            context.startActivity(Intent(context, CourseSearchActivity::class.java))
        }
    }

    private val adapter by lazy { SearchCourseAdapter() }
    /**
     * Keyword of the latest search, kept so that loadMore pages through the same query. It stays
     * empty until a search runs.
     */
    private var keywords: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_search)
        initView()
        initListener()
    }

    private fun initView() {
        recyclerView.layoutManager = GridLayoutManager(this, 2)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator = null
        //禁用下拉刷新，只用来显示搜索中的状态
        refresh_layout.isEnabled = false
        // Posting runs showKeyboard after the queued view work rather than directly inside
        // onCreate.
        edit.post {
            edit.showKeyboard()
        }
    }

    private fun initListener() {
        tv_cancel.setOnClickListener {
            finish()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        adapter.setOnItemClickListener { _, view, position ->
            val data = adapter.getItem(position)
            // The tap does nothing when there is no current account or its id is null. Otherwise
            // the course id and the account id are formatted into the page URL.
            accountManager.currentAccount?.run {
                id?.run {
                    WebViewActivity.launch(
                        this@CourseSearchActivity,
                        String.format(
                            "https://www.lecture-host.example/static/vue-lecture?courseraId=%s&user=%s",
                            data.id,
                            this
                        )
                    )
                }
            }
        }
        searchBar.onClickSearchCallback = {
            searchCourse(it)
        }
    }

    private fun searchCourse(keywords: String) {
        //清空之前的数据，并隐藏空页面
        adapter.setList(null)
        layout_empty.gone()
        tv_result.gone()
        //显示刷新中
        refresh_layout.isRefreshing = true
        // Stored before the request so that any loadMore triggered afterwards uses this keyword.
        this.keywords = keywords
        //从服务器获取数据
        ApiHelper.INSTANCE.searchCourses(
            lifecycleScope,
            keywords,
            0L,
            true,
            PAGE_SIZE
        ) { result ->
            withContext(Dispatchers.Main) {
                //隐藏刷新ui
                refresh_layout.isRefreshing = false
                // A non-empty list fills the adapter and shows the result label. An empty list and
                // a null success both show the empty layout.
                result.success?.run {
                    if (isNotEmpty()) {
                        tv_result.visible()
                        adapter.setList(this)
                    } else {
                        layout_empty.visible()
                    }
                } ?: run {
                    layout_empty.visible()
                }
            }
        }
    }

    private fun loadMore() {
        // The cursor is the created time of the last item, or 0 when the list is empty, which is
        // the same start value searchCourse passes. The fourth argument is false here and true for
        // a fresh search.
        val data: CourseGroup? = adapter.data.lastOrNull()
        val lastCreatedTime = data?.createdTime ?: 0L
        ApiHelper.INSTANCE.searchCourses(
            lifecycleScope,
            keywords,
            lastCreatedTime,
            false,
            PAGE_SIZE
        ) { result ->
            withContext(Dispatchers.Main) {
                result.success?.run {
                    if (isEmpty()) {
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(this)
                        // With PAGE_SIZE 10, a page of 7 items ends loading. A full page of 10
                        // allows another request, which may come back empty and end loading there.
                        if (size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } ?: run {
                    // A failed page can be asked for again.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }
}
