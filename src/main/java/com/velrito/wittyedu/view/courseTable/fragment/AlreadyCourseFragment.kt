/*
 * Shows a paged list of finished lessons with pull-to-refresh, load-more and per-row buttons for
 * opening videos or the review screen. Once the view exists, onViewCreated sets up the
 * RecyclerView and listeners, then loadRefresh asks for the first page and replaces the adapter's
 * rows. loadMore uses the last loaded row's finishedTime as the cursor and appends the next page.
 * Both loaders switch to the main thread before touching views. EventBus events, received only
 * while the view exists, either reload the list or patch one row's work in place.
 */
package com.velrito.wittyedu.view.courseTable.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.model.course.WorkModel
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getFinishedLessons
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.common.PreviewMediaActivity
import com.velrito.wittyedu.view.courseTable.ReviewsLessonActivity
import com.velrito.wittyedu.view.courseTable.adapter.AlreadyCourseAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 已上课程
 */
class AlreadyCourseFragment : BaseFragment(R.layout.fragment_already_course) {
    /**
     * The adapter's data list is the only paging state: loadMore takes its cursor from the last
     * row, and event handling looks up rows in it.
     */
    private val adapter: AlreadyCourseAdapter by lazy { AlreadyCourseAdapter() }
    /**
     * Inflated once with no parent and reused both when a refresh returns no rows and when it
     * fails.
     */
    private val emptyView by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null).also {
            it.findViewById<TextView>(R.id.tv_message).text = "暂无数据，快去排课吧~"
        }
    }

    companion object {
        /** 重新刷新 */
        const val EVENT_REFRESH_FINISHED = "event_refresh_finished"
        /**
         * Used as the request size by both loaders; a load-more page with fewer rows than this
         * ends paging.
         */
        private const val PAGE_SIZE = 10
        private val TAG = this::class.java.simpleName

        @JvmStatic
        fun newInstance(): AlreadyCourseFragment {
            return AlreadyCourseFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * The view must exist before initView and iniListener run, because both call requireView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        iniListener()
        loadRefresh()
        // Paired with unregister in onDestroyView, so events that refresh or patch rows only
        // arrive while there is a view to update.
        EventBus.getDefault().register(this)
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // With no item animator, notifyItemChanged from the work event redraws the row without a
        // change animation.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
    }

    private fun iniListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        // Only the views registered here send clicks to the child click listener below.
        adapter.addChildClickViewIds(R.id.iv_student_work, R.id.iv_teacher_work, R.id.btn_reviews)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                // The first content entry is taken as the student's work; a missing work or empty
                // contents shows a toast, and an entry without a video does nothing.
                R.id.iv_student_work -> {
                    val work = adapter.getItem(position).work
                    val contents = work?.contents
                    if (contents.isNullOrEmpty() || contents.size <= 0) {
                        context?.toast("未找到该作业")
                        return@setOnItemChildClickListener
                    }
                    val content = contents[0]
                    val video = content.video
                    if (video != null) {
                        PreviewMediaActivity.launchForVideo(requireActivity(), video)
                    }
                }
                R.id.iv_teacher_work -> {
                    val work = adapter.getItem(position).work
                    val contents = work?.contents
                    // The teacher's review is the second entry, so at least two are needed; for
                    // example, a work with only the student's video shows this toast.
                    if (contents.isNullOrEmpty() || contents.size <= 1) {
                        context?.toast("未找到该点评")
                        return@setOnItemChildClickListener
                    }
                    val content = contents[1]
                    val video = content.video
                    if (video != null) {
                        PreviewMediaActivity.launchForVideo(requireActivity(), video)
                    }
                }
                R.id.btn_reviews -> {
                    // The whole lesson item is passed to the review screen.
                    ReviewsLessonActivity.launch(requireContext(), adapter.getItem(position))
                }
            }
        }
    }

    fun refreshFromNavBar() {
        // Jumps to the top so the user sees the first page that the refresh is about to load.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(0)
        loadRefresh()
    }

    /**
     * 刷新
     */
    fun loadRefresh() {
        // A page not yet shown has no view; it loads in its own onViewCreated.
        if (view == null) return
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // A refresh asks for the first page, as on the first load: cursor 0, whatever is loaded.
        ApiHelper.INSTANCE.getFinishedLessons(
            viewLifecycleOwner.lifecycleScope,
            0L,
            true,
            PAGE_SIZE
        ) {
            // The callback suspends, so it can switch to the main thread here before changing
            // views and the adapter.
            withContext(Dispatchers.Main) {
                // The spinner is cleared whatever the result.
                requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing =
                    false
                if (it.isSuccess) {
                    val list = it.success
                    if (list.isNullOrEmpty()) {
                        //empty
                        adapter.setList(null)
                        adapter.setEmptyView(emptyView)
                    } else {
                        adapter.setList(list)
                    }
                } else {
                    adapter.setEmptyView(emptyView)
                }
            }
        }
    }

    /**
     * 加载更多
     */
    private fun loadMore() {
        // The cursor is the finishedTime of the last loaded row; with no rows it falls back to 0,
        // the same start a refresh uses.
        val nextStartTime = adapter.data.lastOrNull()?.finishedTime ?: 0L
        ApiHelper.INSTANCE.getFinishedLessons(
            lifecycleScope,
            nextStartTime,
            false,
            PAGE_SIZE
        ) {
            withContext(Dispatchers.Main) {
                if (it.isSuccess) {
                    val list = it.success
                    if (list.isNullOrEmpty()) {
                        //没有更多
                        adapter.loadMoreModule.loadMoreEnd()
                    } else {
                        adapter.addData(list)
                        // For example, 10 rows back means more may follow, so loading continues; 7
                        // rows means the end was reached.
                        if (list.size < PAGE_SIZE) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.loadMoreModule.loadMoreComplete()
                        }
                    }
                } else {
                    // Marks the load as failed so the load-more footer can be used to try again.
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_REFRESH_FINISHED -> {
                loadRefresh()
            }
            "event_publish_work_success" -> {
                // A payload that is not a WorkModel is ignored.
                val workModel = event.obj1 as? WorkModel
                if (workModel != null) {
                    // Only the first row whose id matches the work's lessonId is updated; if that
                    // lesson is not loaded, nothing changes.
                    val lesson = adapter.data.firstOrNull { it.id == workModel.lessonId }
                    if (lesson != null) {
                        lesson.work = workModel
                        // The row object is updated in place, so only its position needs to be
                        // redrawn.
                        adapter.notifyItemChanged(adapter.getItemPosition(lesson))
                    }
                }
            }
        }
    }
}
