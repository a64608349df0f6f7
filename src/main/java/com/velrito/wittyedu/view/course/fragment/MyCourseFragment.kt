/*
 * Shows, on one scrolling page, the courses the teacher may teach, each with a switch, and the
 * study applications that passed. onViewCreated sets up both RecyclerViews, hooks swipe-to-refresh
 * and then calls loadRefresh. loadRefresh starts two independent requests: the teachable courses
 * fill coachAdapter and stop the spinner, and the study records fill studyAdapter. A switch change
 * goes through setTeaching, which writes the new state into the TeachableInfo only after the
 * server accepts it. Both load callbacks check that the view still exists before touching widgets.
 */
package com.velrito.wittyedu.view.course.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.courseManager
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getApplyStudyRecords
import com.velrito.wittyedu.net.http.response.CourseApplyModel
import com.velrito.wittyedu.net.http.response.TeachableInfo
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.course.adapter.CoachCourseAdapter
import com.velrito.wittyedu.view.course.adapter.StudyCourseAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 我的课程: the courses the teacher may teach, each with its on/off switch, and the courses whose
 * study application passed.
 */
class MyCourseFragment : BaseFragment(R.layout.fragment_my_course) {

    companion object {
        private const val TAG = "MyCourseFragment"

        @JvmStatic
        fun newInstance(): MyCourseFragment {
            return MyCourseFragment()
        }
    }

    /**
     * Created on first access and reused; every switch change is forwarded to setTeaching with
     * that row's info and new state.
     */
    private val coachAdapter: CoachCourseAdapter by lazy {
        CoachCourseAdapter { info, isChecked -> setTeaching(info, isChecked) }
    }
    private val studyAdapter: StudyCourseAdapter by lazy { StudyCourseAdapter() }

    /**
     * Inflated once on first use and reused for every empty result; requireContext means that
     * first use must happen while the fragment is attached.
     */
    private val emptyView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null).apply {
            findViewById<TextView>(R.id.tv_message).text = "暂无可授课程"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        iniListener()
        loadRefresh()
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.coachRecyclerView).layoutManager = LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.coachRecyclerView).adapter = coachAdapter
        // With no item animator, the notifyItemChanged in setTeaching redraws the row without a
        // change animation.
        requireView().findViewById<RecyclerView>(R.id.coachRecyclerView).itemAnimator = null
        requireView().findViewById<RecyclerView>(R.id.studyRecyclerView).layoutManager = LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.studyRecyclerView).adapter = studyAdapter
        requireView().findViewById<RecyclerView>(R.id.studyRecyclerView).itemAnimator = null
    }

    private fun iniListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadRefresh() }
    }

    /**
     * 导航栏点击刷新
     */
    fun refreshFromNavBar() {
        // Scrolls to the top first, so the refreshed lists are seen from their start.
        requireView().findViewById<NestedScrollView>(R.id.scrollView).scrollTo(0, 0)
        loadRefresh()
    }

    private fun loadRefresh() {
        // The spinner is turned off only in the teachable-courses callback; the study-records
        // request never touches it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        courseManager.getTeachableCourses(lifecycleScope) { infos, msg ->
            view ?: return@getTeachableCourses
            // Reached only while the fragment still has a view, so a late answer after the view is
            // destroyed is dropped.
            requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
            // A null or empty result clears the old rows and shows emptyView. msg is toasted only
            // in this case, so a message that comes with a non-empty list is ignored.
            if (infos.isNullOrEmpty()) {
                coachAdapter.setList(null)
                coachAdapter.setEmptyView(emptyView)
                msg?.let { context?.toast(it) }
            } else {
                coachAdapter.setList(infos)
            }
        }
        // Runs in parallel with the request above. Its callback switches to the main thread before
        // it touches the adapter.
        ApiHelper.INSTANCE.getApplyStudyRecords(lifecycleScope) {
            withContext(Dispatchers.Main) {
                view ?: return@withContext
                // When success is null, the study list keeps its previous rows. Otherwise only
                // STUDY_PASSED records are shown, for example 2 of 5 records.
                it.success?.let { list ->
                    studyAdapter.setList(list.filter { record -> record.status == CourseApplyModel.Status.STUDY_PASSED })
                }
            }
        }
    }

    /**
     * The server is asked first; a refused change puts the switch back.
     */
    private fun setTeaching(info: TeachableInfo, isChecked: Boolean) {
        // The switch already shows isChecked. On success, only the model field is updated so later
        // rebinds agree with it. On failure, info.teachable still holds the old value, so
        // notifyItemChanged rebinds the row and flips the switch back.
        courseManager.setTeaching(lifecycleScope, info, isChecked) { success, msg ->
            if (success) {
                info.teachable = isChecked
            } else {
                context?.toast(msg ?: "设置失败")
                coachAdapter.notifyItemChanged(coachAdapter.getItemPosition(info))
            }
        }
    }
}
