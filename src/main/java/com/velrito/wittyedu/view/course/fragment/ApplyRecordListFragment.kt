/*
 * Shows one kind of course application record, study or trial, in a pull-to-refresh list.
 * newInstance writes the kind into the fragment arguments, onViewCreated reads it back, and it
 * then picks both the request made on refresh and the empty-state message. Each refresh fetches
 * the whole list and hands the result to the adapter on the main thread, while load-more ends at
 * once. Tapping a row opens a web page for that course and the signed-in account.
 */
package com.velrito.wittyedu.view.course.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getApplyStudyRecords
import com.velrito.wittyedu.net.http.getApplyTrialRecords
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.course.adapter.CourseApplyRecordAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 申请试讲、学习记录
 */
class ApplyRecordListFragment : BaseFragment(R.layout.fragment_apply_record_list) {

    /**
     * Defaults to study records, and onViewCreated replaces it before any view or request reads
     * it.
     */
    private var applyType = ApplyType.APPLY_STUDY
    private val adapter: CourseApplyRecordAdapter by lazy { CourseApplyRecordAdapter() }
    /**
     * Built lazily so the message is chosen on first use, after onViewCreated has set applyType;
     * built any earlier, it would always show the study text.
     */
    private val emptyView: View by lazy {
        View.inflate(requireContext(), R.layout.loding_empty_view, null).apply {
            val tvMessage = findViewById<TextView>(R.id.tv_message)
            tvMessage.text = if (applyType == ApplyType.APPLY_STUDY) "暂无申请学习记录" else "暂无申请试讲记录"
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments, or a value of another type, fall back to study records.
        applyType = arguments?.getSerializable(EXTRA_APPLY_TYPE) as? ApplyType ?: ApplyType.APPLY_STUDY

        initView(view)
        iniListener()
        loadRefresh()
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null

        // The adapter gets the same type so its rows match the records being loaded.
        adapter.applyType = applyType
    }

    private fun iniListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }
        // Nothing opens when no account is signed in or the account has no id.
        adapter.setOnItemClickListener { _, _, position ->
            val item = adapter.getItem(position)
            val account = accountManager.currentAccount
            val id = account?.id
            if (id != null) {
                val url = String.format("https://www.edu-portal.example/static/vue-lecture?courseraId=%s&user=%s", item.courseId, id)
                WebViewActivity.launch(requireContext(), url)
            }
        }
    }

    private fun loadRefresh() {
        // Cleared inside each callback after switching to the main thread, because the request
        // callback runs in a coroutine that may be off it.
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        if (applyType == ApplyType.APPLY_STUDY) {
            ApiHelper.INSTANCE.getApplyStudyRecords(lifecycleScope) {
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    val list = it.success
                    // A null or empty result shows the empty view rather than replacing the list.
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    } else {
                        adapter.setList(list)
                    }
                }
            }
        } else {
            ApiHelper.INSTANCE.getApplyTrialRecords(lifecycleScope, null) {
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    val list = it.success
                    if (list.isNullOrEmpty()) {
                        adapter.setEmptyView(emptyView)
                    } else {
                        adapter.setList(list)
                    }
                }
            }
        }
    }

    private fun loadMore() {
        // All records come from one request, so every load-more call reports the end right away.
        adapter.loadMoreModule.loadMoreEnd()
    }

    companion object {
        private const val TAG = "ApplyRecordListFragment"

        /**
         * Key shared by newInstance and onViewCreated for the serialized ApplyType.
         */
        @JvmStatic
        private val EXTRA_APPLY_TYPE = "extra_apply_type"

        @JvmStatic
        fun newInstance(applyType: ApplyType): ApplyRecordListFragment {
            return ApplyRecordListFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(EXTRA_APPLY_TYPE, applyType)
                }
            }
        }
    }

    enum class ApplyType {
        APPLY_STUDY,
        APPLY_TRAIL,
    }

}
