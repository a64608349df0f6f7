/*
 * Hosts a title bar, a tab bar and a ViewPager of three child pages, and drives them from EventBus
 * events. The fragment registers with EventBus once its views are built and unregisters when the
 * view is destroyed. A sticky event can select a page and refresh it. A refresh event tagged with
 * TAG refreshes whichever page is showing. Page changes tell the third page whether it is the one
 * on screen.
 */
package com.velrito.wittyedu.view.courseTable

import android.os.Bundle
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.base.BaseFragmentPagerAdapter
import com.velrito.wittyedu.view.courseTable.fragment.AlreadyCourseFragment
import com.velrito.wittyedu.view.courseTable.fragment.MyCoursePlanFragment
import com.velrito.wittyedu.view.courseTable.fragment.WaitCourseFragment
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyTabBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseTableFragment: BaseFragment(R.layout.fragment_course_table) {

    companion object {

        const val TAG = "CourseTableFragment"

        /**
         * 切换Tab
         */
        const val EVENT_CHANGE_COURSE_TABLE_PAGER = "event_change_course_table_pager"

        @JvmStatic
        fun newInstance(): CourseTableFragment {
            return CourseTableFragment()
        }
    }

    /**
     * Page order is fixed, and index 0, 1 and 2 are relied on below. When a child of the same
     * class already sits in childFragmentManager, for example after a restore, that instance is
     * reused so the adapter does not get a duplicate.
     */
    private val fragments: List<BaseFragment> by lazy {
        listOf<BaseFragment>(
            WaitCourseFragment.newInstance(),
            AlreadyCourseFragment.newInstance(),
            MyCoursePlanFragment.newInstance()
        ).map { f -> childFragmentManager.fragments.find { it.javaClass == f.javaClass } as? BaseFragment ?: f } // restored pages
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        // Registration comes last because a pending sticky event is delivered on register, and the
        // handler needs the view and the adapter to exist.
        EventBus.getDefault().register(this)
    }

    private fun initView(view: View) {
        requireView().findViewById<TitleBar>(R.id.title_bar).apply {
            // Shifts the title bar below the status bar.
            padding(top = view.context.statusBarHeight)
        }
        requireView().findViewById<ViewPager>(R.id.viewpager).apply {
            // With three pages, a limit of 2 keeps every page alive whichever one is selected.
            offscreenPageLimit = 2
            adapter = BaseFragmentPagerAdapter(
                childFragmentManager, fragments
            )
        }
        requireView().findViewById<WittyTabBar>(R.id.tabBar).setupWithViewPager(
            requireView().findViewById<ViewPager>(R.id.viewpager)
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Pairs with the register in onViewCreated. Without it, later events would call
        // requireView with no view and throw.
        EventBus.getDefault().unregister(this)
    }

    private fun initListener() {
        requireView().findViewById<ViewPager>(R.id.viewpager).addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Sets fVisible to true only while page 2 is current, and false on any other page.
            override fun onPageSelected(position: Int) {
                (fragments[2] as? MyCoursePlanFragment)?.fVisible = requireView().findViewById<ViewPager>(R.id.viewpager).currentItem == 2
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })
    }

    /**
     * Because the subscription is sticky, an event posted before this fragment registers is still
     * delivered.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            // A non-Int obj1 is ignored and the sticky event is left in place. For obj1 = 1 the
            // pager moves to page 1 and AlreadyCourseFragment reloads. An out-of-range value such
            // as 3 only clears the sticky event.
            EVENT_CHANGE_COURSE_TABLE_PAGER -> (event.obj1 as? Int)?.let {
                // Handled once: a later view of this tab must not switch again.
                EventBus.getDefault().removeStickyEvent(event)
                if (it in 0 until fragments.size) {
                    requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = it
                    when (it) {
                        // Page 0 reloads only when obj2 carries a String title. Page 2 is only
                        // selected.
                        0 -> (event.obj2 as? String)?.let { title ->
                            (fragments[0] as? WaitCourseFragment)?.loadRefresh(title)
                        }

                        1 -> {
                            (fragments[1] as? AlreadyCourseFragment)?.loadRefresh()
                        }
                        else -> {

                        }
                    }
                }
            }

            "event_refresh_fragment" -> {
                // Only requests addressed to TAG are handled. Just the visible page refreshes, and
                // page 2 never does.
                if (event.obj1 as? String == TAG) {
                    with(requireView().findViewById<ViewPager>(R.id.viewpager).currentItem) {
                        if (this in 0 until fragments.size) {
                            when (this) {
                                0 -> (fragments[0] as? WaitCourseFragment)?.refreshFromNavBar()

                                1 -> (fragments[1] as? AlreadyCourseFragment)?.refreshFromNavBar()

                                else -> {

                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
