/*
 * Shows a horizontal list of teaching-norm items, fetched through ApiHelper, above a ViewPager2 of
 * CourseListFragment pages that is linked to a WittyTabBar. onViewCreated runs initView, then
 * iniListener, then loadRefresh, so adapters exist before listeners and the load callback use
 * them. refreshFromNavBar lets the host reset scrolling, refetch the norms and pass the refresh to
 * the child page being shown.
 */
package com.velrito.wittyedu.view.course.fragment

import android.os.Bundle
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.common.ext.visible
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getTeachSample
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.base.BaseFragmentAdapter
import com.velrito.wittyedu.view.common.PreviewMediaActivity
import com.velrito.wittyedu.view.course.adapter.CourseTeachingNormsAdapter
import com.velrito.wittyedu.widget.WittyDividerTitle
import com.velrito.wittyedu.widget.WittyTabBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 标准课程的Fragment
 */
class StandardCourseFragment : BaseFragment(R.layout.fragment_standard_course) {

    companion object {
        private const val TAG = "StandardCourseFragment"

        @JvmStatic
        fun newInstance(): StandardCourseFragment {
            return StandardCourseFragment()
        }
    }

    //教学规范的适配器
    private val teachingNormsAdapter: CourseTeachingNormsAdapter by lazy {
        // Created on first use in initView. Every later reload refills this same instance through
        // setList.
        CourseTeachingNormsAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        iniListener()
        loadRefresh()
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.teaching_norm_list).layoutManager =
            LinearLayoutManager(view.context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.teaching_norm_list).adapter =
            teachingNormsAdapter
        //设置动画为null
        requireView().findViewById<RecyclerView>(R.id.teaching_norm_list).itemAnimator = null

        //初始化ViewPager
        requireView().findViewById<ViewPager2>(R.id.viewpager).orientation =
            ViewPager2.ORIENTATION_HORIZONTAL
        val adapter = MyPagerAdapter()
        requireView().findViewById<ViewPager2>(R.id.viewpager).adapter = adapter
        // Each Int becomes one page, giving three pages: position 0 gets -1, position 1 gets 0 and
        // position 2 gets 1, through MyPagerAdapter.createFragment.
        adapter.addAll(arrayListOf(-1, 0, 1))
    }

    private fun iniListener() {
        //点击更多
        requireView().findViewById<WittyDividerTitle>(R.id.dt_teaching_norms).setOnClickListener {
            context?.toast("更多")
        }
        //点击条目,播放视频
        teachingNormsAdapter.setOnItemClickListener { _, _, position ->
            teachingNormsAdapter.getItem(position).video?.let {
                PreviewMediaActivity.launchForVideo(requireContext(), it, true)
            }
        }
        requireView().findViewById<WittyTabBar>(R.id.platformTabBar)
            .setupWithViewPager2(requireView().findViewById(R.id.viewpager))
    }

    /**
     * 刷新页面及当前列表项
     */
    fun refreshFromNavBar() {
        //滚动到顶部
        requireView().findViewById<AppBarLayout>(R.id.appbar_layout).setExpanded(true, false)
        // With the unanimated expand above, this puts the header and the norms list back at their
        // start before the reload.
        requireView().findViewById<RecyclerView>(R.id.teaching_norm_list).scrollToPosition(0)
        //重新加载
        loadRefresh()
        //获取当前列表页面
        requireView().findViewById<ViewPager2>(R.id.viewpager).let { viewPager2 ->
            viewPager2.currentItem.let { index ->
                if (index >= 0 && index < childFragmentManager.fragments.size) {
                    // The bounds check skips the child refresh when fewer fragments are attached
                    // than the current page index, for example page 2 with only two fragments
                    // created yet.
                    // ViewPager2 tags each page "f" + its position; the list may also hold other fragments.
                    childFragmentManager.findFragmentByTag("f$index").let { fragment ->
                        if (fragment is CourseListFragment) {
                            // Only the page at currentItem is refreshed. Other created pages are
                            // left unchanged.
                            fragment.refreshFromNavBar()
                        }
                    }
                }
            }
        }
    }

    /**
     * 加载教学规范列表
     */
    private fun loadRefresh() {
        // The callback runs in lifecycleScope, and it touches views only after switching to Main
        // below.
        ApiHelper.INSTANCE.getTeachSample(lifecycleScope) {
            withContext(Dispatchers.Main) {
                // A failure, a null result or an empty list changes nothing. norm_layout keeps its
                // visibility and the adapter keeps its old items, so once the layout is shown,
                // this method never hides it.
                if (it.isSuccess) {
                    it.success?.let { list ->
                        if (list.isNotEmpty()) {
                            //列表不为空,显示教学规范
                            requireView().findViewById<ConstraintLayout>(R.id.norm_layout)
                                .visible()
                            teachingNormsAdapter.setList(it.success)
                        }
                    }
                }
            }
        }

    }

    /**
     * This class is inner so it can use this fragment's childFragmentManager and lifecycle. That
     * makes its pages child fragments, which refreshFromNavBar looks up by tag.
     */
    inner class MyPagerAdapter : BaseFragmentAdapter<Int>(childFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            // getItem(position) returns the Int added in initView, and it is passed to the page
            // unchanged.
            return CourseListFragment.newInstance(getItem(position))
        }
    }
}
