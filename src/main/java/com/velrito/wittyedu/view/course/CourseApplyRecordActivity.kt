/*
 * Shows course apply records in a horizontally swiping ViewPager2 with two text tabs above it, one
 * page per ApplyRecordListFragment.ApplyType. Tapping a tab moves the pager to the matching page.
 * The pager's page-selected callback recolors the tabs, so the highlight follows both taps and
 * swipes. initView must run before initListener, because the listeners read the lateinit tabs list
 * and the adapter's item count.
 */
package com.velrito.wittyedu.view.course

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragmentAdapter
import com.velrito.wittyedu.view.course.fragment.ApplyRecordListFragment
import com.velrito.wittyedu.widget.TitleBar

class CourseApplyRecordActivity : BaseActivity() {

    private lateinit var tabs: List<TextView>
    /**
     * Built lazily on first use in initView, since it needs the activity's supportFragmentManager
     * and lifecycle.
     */
    private val adapter: MyPagerAdapter by lazy { MyPagerAdapter() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_course_apply_record)
        fullscreen(true)
        // Pads the title bar's top by the status bar height so its content sits below the status
        // bar.
        findViewById<TitleBar>(R.id.title_bar).padding(top = statusBarHeight)
        initView()
        initListener()
    }

    private fun initView() {
        tabs = listOf(
            findViewById(R.id.tv_tab_1),
            findViewById(R.id.tv_tab_2)
        )
        findViewById<ViewPager2>(R.id.viewpager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(R.id.viewpager).adapter = adapter
        // This list's order sets the page order: page 0 (APPLY_STUDY) matches tv_tab_1 and page 1
        // (APPLY_TRAIL) matches tv_tab_2.
        adapter.addAll(
            arrayListOf(
                ApplyRecordListFragment.ApplyType.APPLY_STUDY,
                ApplyRecordListFragment.ApplyType.APPLY_TRAIL
            )
        )
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener { finish() }
        tabs.forEachIndexed { index, textView ->
            textView.setOnClickListener {
                // Ignores a tab that has no page, for example when fewer types than tabs were
                // added.
                if (index in 0 until adapter.itemCount) {
                    findViewById<ViewPager2>(R.id.viewpager).setCurrentItem(index, true)
                }
            }
        }
        findViewById<ViewPager2>(R.id.viewpager).registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    changeIndicator(position)
                }
            }
        )
    }

    private fun changeIndicator(position: Int) {
        for (i in tabs.indices) {
            // The modulo keeps the match inside the tab range. With two tabs, position 3
            // highlights tab 1. An empty tab list never reaches this line, because the loop does
            // not run.
            if (i == position % tabs.size) {
                tabs[i].setTextColor(ContextCompat.getColor(this@CourseApplyRecordActivity, R.color.colorTheme))
            } else {
                tabs[i].setTextColor(ContextCompat.getColor(this@CourseApplyRecordActivity, R.color.colorTitle))
            }
        }
    }

    inner class MyPagerAdapter : BaseFragmentAdapter<ApplyRecordListFragment.ApplyType>(supportFragmentManager, lifecycle) {
        /**
         * Each page gets a new fragment built from the apply type stored at its position.
         */
        override fun createFragment(position: Int): Fragment = ApplyRecordListFragment.newInstance(getItem(position))
    }

    companion object {

        /**
         * Starts the screen with no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, CourseApplyRecordActivity::class.java))
        }
    }
}
