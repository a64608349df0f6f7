/*
 * Hosts the course tab. A ViewPager holds two child pages, standard courses and my courses, and is
 * linked to a WittyTabBar. Search and record buttons open their own activities. Pages are looked
 * up in childFragmentManager first, so fragments restored by the system are reused rather than
 * duplicated. While its view exists, the fragment listens on the default EventBus, and a refresh
 * event tagged with TAG tells the visible page to reload.
 */
package com.velrito.wittyedu.view.course

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.base.BaseFragmentPagerAdapter
import com.velrito.wittyedu.view.course.fragment.MyCourseFragment
import com.velrito.wittyedu.view.course.fragment.StandardCourseFragment
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyButton
import com.velrito.wittyedu.widget.WittyTabBar
import com.velrito.wittyedu.widget.WittyTextView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseFragment : BaseFragment(R.layout.fragment_course) {

    /**
     * For each new instance, a fragment of the same class already held by childFragmentManager
     * after recreation is used instead. Otherwise the fresh instance is kept. The list order fixes
     * page 0 as StandardCourseFragment and page 1 as MyCourseFragment.
     */
    private val fragments: List<BaseFragment> by lazy {
        listOf(
            StandardCourseFragment.newInstance(),
            MyCourseFragment.newInstance()
        ).map { f -> childFragmentManager.fragments.find { it.javaClass == f.javaClass } as? BaseFragment ?: f } // restored pages
    }

    /**
     * Created lazily so it uses childFragmentManager and the resolved fragments list the first
     * time initView attaches it.
     */
    private val adapter: BaseFragmentPagerAdapter by lazy { BaseFragmentPagerAdapter(childFragmentManager, fragments) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()

        // Registers after the views are set up, because the handler calls requireView().
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the registration in onViewCreated, so no event arrives after the view is gone
        // and requireView() would throw.
        EventBus.getDefault().unregister(this)
    }

    private fun initListener() {
        requireView().findViewById<WittyTextView>(R.id.tv_search).setOnClickListener {
            CourseSearchActivity.launch(requireContext())
        }
        requireView().findViewById<WittyButton>(R.id.btn_record).setOnClickListener {
            CourseApplyRecordActivity.launch(requireContext())
        }
    }

    private fun initView(view: View) {
        requireView().findViewById<TitleBar>(R.id.title_bar).padding(top = view.context.statusBarHeight)
        requireView().findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        requireView().findViewById<WittyTabBar>(R.id.tabBar)
            .setupWithViewPager(requireView().findViewById(R.id.viewpager))
    }

    /**
     * 导航栏点击刷新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        // Only "event_refresh_fragment" is handled. Every other action falls into the empty else
        // branch.
        when (event.action) {
            "event_refresh_fragment" -> {
                // The event's obj1 must equal TAG. A different tag, or a non-String value (which
                // the safe cast turns into null), is ignored.
                when (event.obj1 as? String) {
                    TAG -> {
                        val currentItem = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem
                        // Skips refreshing when the pager index is outside the two pages.
                        if (currentItem in fragments.indices) {

                            when (currentItem) {
                                0 -> {
                                    // The safe cast yields null if the restored page has another
                                    // type, and then no refresh happens.
                                    val fragment = fragments[0] as? StandardCourseFragment
                                    fragment?.refreshFromNavBar()
                                }
                                1 -> {
                                    val fragment = fragments[1] as? MyCourseFragment
                                    fragment?.refreshFromNavBar()
                                }
                            }
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    companion object {
        /**
         * Used to match refresh events aimed at this screen.
         */
        const val TAG = "CourseFragment"
        @JvmStatic fun newInstance() = CourseFragment()
    }
}
