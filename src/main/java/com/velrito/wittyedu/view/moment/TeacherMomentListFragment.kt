/*
 * Shows moments for one TeacherRank in a two-column grid, and the rank's id decides how pages are
 * fetched. Id "1" pages by the createdTime of the last loaded item, "0" pages by page number, and
 * any other id is fetched once with no further pages. The first load runs on the first onResume,
 * and swipe-to-refresh and the adapter's load-more hook then call loadRefresh and loadMore. Like
 * taps go to momentManager. EventBus events keep the list in step with moments added, deleted or
 * changed elsewhere.
 */
package com.velrito.wittyedu.view.moment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getAllMoments
import com.velrito.wittyedu.net.http.getRankMoments
import com.velrito.wittyedu.net.http.getTeacherMoments
import com.velrito.wittyedu.net.http.response.TeacherRank
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.moment.adapter.TeacherMomentAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class TeacherMomentListFragment : BaseFragment(R.layout.fragment_teacher_moment_list) {

    companion object {
        const val TAG = "TeacherMomentListFragment"

        private const val EXTRA_TEACHER_RANK = "extra_teacher_rank"
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(teacherRank: TeacherRank): TeacherMomentListFragment {
            val fragment = TeacherMomentListFragment()
            val args = Bundle()
            // The TeacherRank travels as a JSON string in the arguments Bundle, and onCreate
            // parses it back with fromJson.
            args.putString(EXTRA_TEACHER_RANK, teacherRank.toJson())
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var teacherRank: TeacherRank

    /**
     * Makes the initial loadRefresh run only on the first onResume of this instance, so coming
     * back to the fragment does not reload the list.
     */
    private var firstResume = true
    /**
     * Holds the last page number loaded successfully for the id "0" list. Refresh resets it to 1,
     * and loadMore asks for pageIndex + 1 and raises it only after success. For example, after a
     * refresh the next loadMore asks for page 2 and pageIndex becomes 2.
     */
    private var pageIndex = 1

    private val adapter by lazy { TeacherMomentAdapter() }

    /**
     * Inflated on first use and reused after that, with a message chosen by the rank id. It reads
     * teacherRank, so it must not be touched before onCreate has set that field.
     */
    private val emptyView by lazy {
        val view = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        view.findViewById<TextView>(R.id.tv_message).text =
            if (teacherRank.id == "1") {
                "暂无风采，快去拍摄一下吧"
            } else {
                "当前榜单暂无老师展示"
            }
        view
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the argument is absent or fromJson gives null, the fragment falls back to id "0", the
        // page-numbered listing.
        teacherRank = arguments?.getString(EXTRA_TEACHER_RANK)?.fromJson() ?: TeacherRank().apply { id = "0" }
        // Registration lasts from onCreate to onDestroy, so events can arrive while no view
        // exists. For that reason onEventBus and the load callbacks reach views through view?.
        EventBus.getDefault().register(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            loadRefresh()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = GridLayoutManager(view.context, 2, GridLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // With no item animator, the inserts, removals and in-place replacements made by
        // onEventBus show at once without animation.
        recyclerView.itemAnimator = null
    }

    private fun initListener() {
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        refreshLayout.setOnRefreshListener { loadRefresh() }

        // The adapter's load-more module calls loadMore when the user scrolls to the end of the
        // list.
        adapter.loadMoreModule.setOnLoadMoreListener { loadMore() }

        // Only the view ids registered here reach the child-click listener below.
        adapter.addChildClickViewIds(R.id.tv_like, R.id.image)
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.image -> MomentDetailsActivity.launch(
                    requireContext(),
                    adapter.getItem(position)
                )
                R.id.tv_like -> clickLike(adapter.getItem(position))
            }
        }
    }

    private fun loadRefresh() {
        val refreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        // Each branch's callback clears this spinner on success and on failure. It finds the
        // layout again through view?, since the view may be gone by the time the response arrives.
        refreshLayout.isRefreshing = true
        // id "1": the current teacher's own moments, "0": all moments, otherwise a ranking list
        if (teacherRank.id == "1") {
            // The cursor is the createdTime of the last item now in the adapter, or 0 when the
            // list is empty. The boolean is true here and false in loadMore.
            ApiHelper.INSTANCE.getTeacherMoments(
                lifecycleScope,
                accountManager.currentAccount?.id.orEmpty(),
                adapter.data.lastOrNull()?.createdTime ?: 0,
                true,
                PAGE_SIZE
            ) { result ->
                withContext(Dispatchers.Main) {
                    view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                    if (result.isSuccess) {
                        val data = result.success
                        // setList replaces the whole list, and the empty view is set when the
                        // result has no items.
                        adapter.setList(data)
                        if (data.isNullOrEmpty()) {
                            adapter.setEmptyView(emptyView)
                        }
                    } else {
                        // On failure the items already shown stay, and the empty view is set only
                        // when nothing is shown.
                        if (adapter.itemCount == 0) {
                            adapter.setEmptyView(emptyView)
                        }
                    }
                }
            }
        } else {
            if (teacherRank.id != "0") {
                ApiHelper.INSTANCE.getRankMoments(
                    lifecycleScope,
                    teacherRank.id
                ) { result ->
                    withContext(Dispatchers.Main) {
                        view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                        if (result.isSuccess) {
                            val data = result.success
                            adapter.setList(data)
                            if (data.isNullOrEmpty()) {
                                adapter.setEmptyView(emptyView)
                            }
                            // Ranking lists are not paged, so load-more is marked as ended right
                            // after a refresh. loadMore has no branch for these ids.
                            adapter.loadMoreModule.loadMoreEnd(false)
                        } else {
                            if (adapter.itemCount == 0) {
                                adapter.setEmptyView(emptyView)
                            }
                        }
                    }
                }
            } else {
                // Reset before the request, so a refresh always restarts at page 1.
                pageIndex = 1
                ApiHelper.INSTANCE.getAllMoments(lifecycleScope, pageIndex, PAGE_SIZE) { result ->
                    withContext(Dispatchers.Main) {
                        view?.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)?.isRefreshing = false
                        if (result.isSuccess) {
                            // This response wraps its items in a data field, unlike the other two
                            // sources.
                            val data = result.success?.data
                            adapter.setList(data)
                            if (data.isNullOrEmpty()) {
                                adapter.setEmptyView(emptyView)
                            }
                        } else {
                            if (adapter.itemCount == 0) {
                                adapter.setEmptyView(emptyView)
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Appends the next page for ids "1" and "0"; for any other id nothing is requested.
     */
    private fun loadMore() {
        if (teacherRank.id == "1") {
            ApiHelper.INSTANCE.getTeacherMoments(
                lifecycleScope,
                accountManager.currentAccount?.id.orEmpty(),
                adapter.data.lastOrNull()?.createdTime ?: 0,
                false,
                PAGE_SIZE
            ) { result ->
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        val data = result.success
                        if (data.isNullOrEmpty()) {
                            adapter.loadMoreModule.loadMoreEnd(false)
                        } else {
                            adapter.addData(data)
                            // A short page is taken as the end of the data. For example, 7 items
                            // against PAGE_SIZE 10 ends loading. A full page of 10 calls
                            // loadMoreComplete and allows one more request, and if that comes back
                            // empty, loading ends.
                            if (data.size < PAGE_SIZE) {
                                adapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                adapter.loadMoreModule.loadMoreComplete()
                            }
                        }
                    } else {
                        // Marks this load-more as failed, with the same cursor still in place for
                        // the next request.
                        adapter.loadMoreModule.loadMoreFail()
                    }
                }
            }
        } else if (teacherRank.id == "0") {
            ApiHelper.INSTANCE.getAllMoments(lifecycleScope, pageIndex + 1, PAGE_SIZE) { result ->
                withContext(Dispatchers.Main) {
                    if (result.isSuccess) {
                        // Raised only on success, so a failed request leaves pageIndex unchanged
                        // and the same page is asked for again.
                        pageIndex++
                        val data = result.success?.data
                        if (data.isNullOrEmpty()) {
                            adapter.loadMoreModule.loadMoreEnd(false)
                        } else {
                            adapter.addData(data)
                            if (data.size < PAGE_SIZE) {
                                adapter.loadMoreModule.loadMoreEnd(false)
                            } else {
                                adapter.loadMoreModule.loadMoreComplete()
                            }
                        }
                    } else {
                        adapter.loadMoreModule.loadMoreFail()
                    }
                }
            }
        }
    }

    /**
     * Shows the loading dialog and closes it in the callback of whichever request was sent. The
     * adapter is not changed here. When the callback's model is null, a toast shows the error's
     * text, or a fixed message if there is no error.
     */
    private fun clickLike(momentModel: MomentModel) {
        (activity as? BaseActivity)?.showLoading()
        if (momentModel.liked) {
            momentManager.unlikeMoment(lifecycleScope, momentModel) { model, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (model == null) {
                    context?.toast(error?.localizedDescription ?: "取消点赞失败")
                }
            }
        } else {
            momentManager.likeMoment(lifecycleScope, momentModel) { model, _, error ->
                (activity as? BaseActivity)?.dismissLoading()
                if (model == null) {
                    context?.toast(error?.localizedDescription ?: "点赞失败")
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so the handler can change the adapter and RecyclerView
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_moment_added" -> {
                (event.obj1 as? MomentModel)?.let { model ->
                    adapter.addData(0, model)
                    view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(0)
                }
            }
            "event_moment_deleted" -> {
                (event.obj1 as? String)?.let { id ->
                    adapter.data.find { it.id == id }?.let {
                        adapter.remove(it)
                    }
                }
            }
            "event_moment_info_changed" -> {
                (event.obj1 as? MomentModel)?.let { model ->
                    adapter.data.find { it.id == model.id }?.let {
                        // getItemPosition gives a negative value when the item is not found. Only
                        // a valid position gets the new model in place.
                        adapter.getItemPosition(it).takeIf { pos -> pos >= 0 }
                            ?.let { position ->
                                adapter.setData(position, model)
                            }
                    }
                }
            }
        }
    }

}
