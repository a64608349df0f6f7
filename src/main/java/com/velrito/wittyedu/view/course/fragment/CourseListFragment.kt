/*
 * Shows courses in a two-column grid, optionally filtered by a course type taken from the fragment
 * arguments, with pull-to-refresh and load-more paging. onViewCreated reads the type, sets up the
 * grid and listeners, then starts the first refresh. A refresh fetches the first page and replaces
 * the list. Load-more appends the next page, using the last loaded item's createdTime as the
 * cursor. Both response callbacks switch to the main thread before touching views.
 */
package com.velrito.wittyedu.view.course.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getCourses
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.course.adapter.PlatformCourseAdapter
import kotlinx.android.synthetic.main.fragment_course_list.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Course tab fragment.
 *
 * Data flow: fetch course list by API and render by [PlatformCourseAdapter].
 */
class CourseListFragment : BaseFragment(R.layout.fragment_course_list) {

    private val adapter by lazy { PlatformCourseAdapter() }
    /**
     * Null means no type filter; Bundle.getInt returns 0 when the key is missing, so a fragment
     * built without newInstance filters by type 0.
     */
    private var courseType: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only non-negative course types from the arguments are used as a filter.
        courseType = arguments?.getInt(EXTRA_COURSE_TYPE)?.takeIf { it >= 0 }
        initView(view)
        iniListener()
        loadRefresh()
    }

    private fun initView(view: View) {
        recyclerView.layoutManager = GridLayoutManager(view.context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        recyclerView.itemAnimator=null
    }

    private fun iniListener() {
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        adapter.setOnItemClickListener { _, view, position ->
            val courseId = adapter.getItem(position).id
            // Without a signed-in account the click does nothing.
            val user = accountManager.currentAccount?.id
            user?.let {
                WebViewActivity.launch(
                    requireContext(),
                    String.format("https://www.courses.example/static/vue-lecture?courseraId=%s&user=%s", courseId, user)
                )
            }
        }
    }

    /**
     * Public entry point for a host: it jumps to the top first so the reloaded first page is in
     * view.
     */
    fun refreshFromNavBar() {
        recyclerView.scrollToPosition(0)
        loadRefresh()
    }

    private fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // A refresh asks for the first page, as on the first load: cursor 0, whatever is loaded.
        ApiHelper.INSTANCE.getCourses(lifecycleScope,courseType,0,true,PAGE_SIZE){
            withContext(Dispatchers.Main){
                refresh_layout.isRefreshing=false
                // On a null or empty result only the empty view is set; any list already shown is
                // not replaced.
                if(it.success.isNullOrEmpty()){
                    adapter.setEmptyView(R.layout.loding_empty_view)
                    return@withContext
                }
                adapter.setList(it.success)
            }
        }
    }

    private fun loadMore() {
        //下一页用上一页数据的最后一条记录的key作为过滤条件
        val latestTimestamp=adapter.data.lastOrNull()?.createdTime
        ApiHelper.INSTANCE.getCourses(lifecycleScope,courseType,latestTimestamp?:0,false,PAGE_SIZE){
            withContext(Dispatchers.Main){
                if(it.success.isNullOrEmpty()){
                    adapter.loadMoreModule.loadMoreEnd(false)
                    return@withContext
                }
                adapter.addData(it.success!!)
                // A short page, e.g. 7 of 10, ends paging; a full page of 10 keeps it open, and an
                // empty page after that ends it in the branch above.
                if(it.success!!.size<PAGE_SIZE){
                    adapter.loadMoreModule.loadMoreEnd(false)
                }else{
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }

        }
    }

    companion object {
        private const val TAG = "CourseListFragment"
        private const val EXTRA_COURSE_TYPE = "extra_course_type"
        private const val PAGE_SIZE = 10
        @JvmStatic
        fun newInstance(courseType: Int) = CourseListFragment().apply {
            arguments = Bundle().apply {
                putInt(EXTRA_COURSE_TYPE, courseType)
            }
        }
    }
}
