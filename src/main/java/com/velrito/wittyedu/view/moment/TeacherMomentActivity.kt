/*
 * Shows a teacher moments screen as horizontally swiped pages, one TeacherMomentListFragment per
 * TeacherRank, with a tab bar tied to the pager. onCreate builds the pager with two fixed pages
 * labelled 全部 and 我的, wires the title bar and search buttons, and then asks the server for moment
 * ranks. When that succeeds, the ranks sorted by level are passed to the adapter and their names
 * are added as tabs after the two fixed labels.
 */
package com.velrito.wittyedu.view.moment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.viewpager2.widget.ViewPager2
import com.velrito.wittyedu.R
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getMomentRank
import com.velrito.wittyedu.net.http.response.TeacherRank
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragmentAdapter
import com.velrito.wittyedu.view.common.CameraActivity
import com.velrito.wittyedu.widget.TitleBar
import com.velrito.wittyedu.widget.WittyTabBar
import com.velrito.wittyedu.widget.WittyTextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

//老师圈
class TeacherMomentActivity : BaseActivity() {

    /**
     * Built on first use in initView; as an inner class it takes the activity's fragment manager
     * and lifecycle.
     */
    private val pagerAdapter by lazy {
        MyPagerAdapter()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_moment)
        initView()
        initListener()

        loadRank()
    }

    private fun initView() {
        findViewById<ViewPager2>(R.id.viewpager).orientation = ViewPager2.ORIENTATION_HORIZONTAL
        findViewById<ViewPager2>(R.id.viewpager).adapter = pagerAdapter
        // Ids "0" and "1" mark the fixed pages, since each TeacherRank is handed to its fragment.
        val allTeachers = TeacherRank().apply {
            id = "0"
        }
        val myTeachers = TeacherRank().apply {
            id = "1"
        }
        pagerAdapter.addAll(arrayListOf(allTeachers,myTeachers))
        findViewById<WittyTabBar>(R.id.tabBar).setTabs(arrayListOf("全部", "我的"))
    }

    private fun initListener() {
        findViewById<TitleBar>(R.id.title_bar).setLeftClickListener {
            finish()
        }
        findViewById<TitleBar>(R.id.title_bar).setRightClickListener {
            CameraActivity.launchForPublishMoment(this)
        }

        findViewById<WittyTextView>(R.id.tv_search).setOnClickListener {
            MomentSearchActivity.launch(this)
        }

        // Runs after initView has set the adapter, because onCreate calls initView first.
        findViewById<WittyTabBar>(R.id.tabBar).setupWithViewPager2(findViewById(R.id.viewpager))
    }

    private fun loadRank() {
        ApiHelper.INSTANCE.getMomentRank(lifecycleScope) { apiResult ->
            withContext(Dispatchers.Main) {
                // On failure or an empty success, only the two fixed tabs remain.
                if (apiResult.isSuccess) {
                    apiResult.success?.let { result ->
                        val ranks = result.rankName.sortedBy { it.level }
                        val rankTabs = arrayListOf("全部","我的")
                        ranks.forEach {
                            rankTabs.add(it.name)
                        }
                        findViewById<WittyTabBar>(R.id.tabBar).setTabs(rankTabs)
                        pagerAdapter.addAll(ranks)
                    }
                }
            }
        }
    }

    internal inner class MyPagerAdapter : BaseFragmentAdapter<TeacherRank>(supportFragmentManager, lifecycle) {
        override fun createFragment(position: Int): Fragment {
            // Each page gets the TeacherRank stored at its position.
            return TeacherMomentListFragment.newInstance(getItem(position))
        }
    }

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, TeacherMomentActivity::class.java))
        }
    }
}
