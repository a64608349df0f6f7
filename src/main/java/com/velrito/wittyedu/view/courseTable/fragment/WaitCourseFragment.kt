/*
 * Shows the list of upcoming lessons and leads the user from a lesson that is open for joining
 * into the classroom. loadRefresh fetches either the first page of waiting lessons or one lesson
 * by id, rebuilds the adapter, and then checkEnterBtn decides whether the floating button is
 * shown. A tap on that button runs checkPermissions, then checkToJoin, then the device test
 * screen, and finally onActivityResult, which downloads courseware and opens the classroom. The
 * lesson view model is handed between these steps through RoomHelper.INSTANCE.classRoomVM.
 * EventBus is registered with the view's lifetime and only triggers a fresh list load.
 */
package com.velrito.wittyedu.view.courseTable.fragment

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.getTrueTime
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.course.inJoinTime
import com.velrito.wittyedu.model.course.joinCheck
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getLesson
import com.velrito.wittyedu.net.http.getWaitingLessons
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.courseTable.PrepareLessonActivity
import com.velrito.wittyedu.view.courseTable.adapter.WaitCourseAdapter
import com.velrito.wittyedu.view.dialog.CustomDialog
import com.velrito.wittyedu.view.room.ClassRoomActivity
import com.velrito.wittyedu.view.room.vm.ClassRoomVM
import com.velrito.wittyedu.view.room.vm.RoomHelper
import com.velrito.wittyedu.view.test.DeviceTestActivity
import com.velrito.wittyedu.widget.WittyLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Date

class WaitCourseFragment : BaseFragment(R.layout.fragment_wait_course) {

    companion object {

        const val EVENT_REFRESH_WAITING = "event_refresh_waiting"

        /**
         * The number of lessons asked for per request. A reply with fewer lessons than this is
         * taken as the last page.
         */
        private const val PAGE_SIZE = 10

        @JvmStatic
        fun newInstance(): WaitCourseFragment = WaitCourseFragment()

        /**
         * Pairs the startActivityForResult call in checkToJoin with the check in onActivityResult.
         */
        private const val REQUEST_CODE_DEVICE_TEST = 1002
    }

    /**
     * Holds the id of a single lesson to show instead of the paged list. It is null in list mode,
     * and loadMore reads it to stop paging.
     */
    private var lessonId: String? = null

    private val adapter: WaitCourseAdapter by lazy { WaitCourseAdapter() }

    /**
     * This is one lazily built view that is reused for every empty or failed load.
     */
    private val emptyView by lazy {
        val emptyView = View.inflate(requireContext(), R.layout.loding_empty_view, null)
        emptyView.findViewById<TextView>(R.id.tv_message)!!.text = "暂无待上课程哦~"
        emptyView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        iniListener()
        loadRefresh(lessonId)

        // EventBus
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // EventBus
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(view.context)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        // Turning off the item animator stops change animations when the whole list is swapped by
        // setList on each refresh.
        requireView()
            .findViewById<RecyclerView>(R.id.recyclerView).itemAnimator = null
        adapter.addChildClickViewIds(R.id.tvEnter)
        adapter.setOnItemChildClickListener { _, v, position ->
            if (v.id == R.id.tvEnter) {
                // Opens the preparation screen for the tapped row's lesson, whichever lesson that
                // is.
                PrepareLessonActivity.launch(requireContext(), adapter.getItem(position))
            }
        }
    }

    private fun iniListener() {
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
            .setOnRefreshListener { loadRefresh() }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        // The button's tag is set by checkEnterBtn. Until a joinable lesson has been found, the
        // tag is null or stale and the click does nothing or uses that lesson.
        requireView().findViewById<WittyLayout>(R.id.floatButton).setOnClickListener {
            val lesson = it.tag
            if (lesson != null && lesson is LessonModel) {
                checkPermissions(lesson.id)
            }
        }
    }

    /**
     * Jumps back to the top and reloads the full list, dropping any single-lesson mode.
     */
    fun refreshFromNavBar() {
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
            .scrollToPosition(0)
        loadRefresh()
    }

    fun loadRefresh(lessonId: String? = null) {
        // The callbacks run in the view's scope, so they end with the view. A lesson asked for before
        // the page has its view is kept for onViewCreated.
        this.lessonId = lessonId
        if (view == null) return
        requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = true
        // A null or empty id gives the paged list, anchored at the current time from getTrueTime.
        // Any other id loads just that lesson.
        if (lessonId.isNullOrEmpty()) {
            ApiHelper.INSTANCE.getWaitingLessons(
                viewLifecycleOwner.lifecycleScope,
                Date().getTrueTime(),
                after = true,
                count = PAGE_SIZE
            ) {
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    if (it.isSuccess) {
                        // The old header is removed before clearing, so repeated refreshes never
                        // stack headers. The list is only cleared when the request succeeded; a
                        // failed load keeps the old rows and just sets the empty view.
                        adapter.removeAllHeaderView()
                        adapter.setList(null)
                        it.success.let { lessons ->
                            if (!lessons.isNullOrEmpty()) {
                                val headView = View.inflate(
                                    requireContext(),
                                    R.layout.item_course_wait_header, null
                                )
                                adapter.addHeaderView(headView)
                                adapter.setList(lessons)
                            } else {
                                adapter.setEmptyView(emptyView)
                            }
                        }
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                    // Runs after every refresh result, success or not, so the floating button
                    // always matches the rows now in the adapter.
                    checkEnterBtn()
                }
            }
        } else {
            ApiHelper.INSTANCE.getLesson(viewLifecycleOwner.lifecycleScope, lessonId = lessonId) {
                withContext(Dispatchers.Main) {
                    requireView().findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing = false
                    // Unlike list mode, single-lesson mode clears the rows before checking the
                    // result. A failure or a null lesson therefore leaves an empty list.
                    adapter.removeAllHeaderView()
                    adapter.setList(null)
                    if (it.isSuccess) {
                        it.success?.let { lesson ->
                            val headView = View.inflate(
                                requireContext(),
                                R.layout.item_course_wait_header, null
                            )
                            adapter.addHeaderView(headView)
                            adapter.setList(arrayListOf(lesson))
                        } ?: run {
                            adapter.setEmptyView(emptyView)
                        }
                    } else {
                        adapter.setEmptyView(emptyView)
                    }
                    checkEnterBtn()
                }
            }
        }
    }

    private fun loadMore() {
        // Any non-null id means single-lesson mode. There is nothing more to page, so loading ends
        // straight away.
        if (lessonId != null) {
            adapter.loadMoreModule.loadMoreEnd(true)
            return
        }
        // The next page is anchored at the start time of the last row held, or at 0 when there are
        // no rows or no appointment. The flag is false here, whereas the first page is fetched
        // with true.
        val lastLesson = adapter.data.lastOrNull()
        ApiHelper.INSTANCE.getWaitingLessons(
            lifecycleScope,
            time = lastLesson?.appointment?.startTime ?: 0,
            after = false,
            count = PAGE_SIZE
        ) {
            withContext(Dispatchers.Main) {
                if (it.isSuccess) {
                    it.success.let { lessonList ->
                        if (lessonList.isNullOrEmpty()) {
                            adapter.loadMoreModule.loadMoreEnd()
                        } else {
                            adapter.addData(lessonList)
                            // With PAGE_SIZE 10, a reply of 7 lessons is appended and paging ends.
                            // A reply of 10 marks this page done, so the next scroll asks again
                            // from the new last lesson.
                            if (lessonList.size < PAGE_SIZE) {
                                adapter.loadMoreModule.loadMoreEnd()
                            } else {
                                adapter.loadMoreModule.loadMoreComplete()
                            }
                        }
                    }
                } else {
                    adapter.loadMoreModule.loadMoreFail()
                }
            }
        }
    }

    /**
     * Picks the first row, in list order, for which inJoinTime holds. It stores that lesson on the
     * floating button and shows it, or hides the button when none qualifies. This only runs after
     * a refresh, so rows added by loadMore are not checked.
     */
    private fun checkEnterBtn() {
        adapter.data.firstOrNull { it.inJoinTime() }
            ?.also {
                requireView().findViewById<WittyLayout>(R.id.floatButton).tag = it
                requireView().findViewById<WittyLayout>(R.id.floatButton).visibility = View.VISIBLE
            } ?: run {
            requireView().findViewById<WittyLayout>(R.id.floatButton).visibility = View.GONE
        }
    }

    /**
     * Asks for camera and microphone access together. On refusal, the dialog's confirm button asks
     * again, so the cycle repeats until the user grants access or dismisses the dialog.
     */
    private fun checkPermissions(lessonId: String) {
        val perm = arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
        requestPermissions(perm) { allow ->
            if (allow) {
                checkToJoin(lessonId)
            } else {
                context?.let {
                    CustomDialog(it)
                        .setMessage("进入教室需要拍照和录音权限")
                        .setConfirmListener("确定") {
                            checkPermissions(lessonId)
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it shows loading, reloads the lesson
     * and runs joinCheck, where null means the lesson may be entered and any other value is the
     * message shown to the user.
     */
    private fun checkToJoin(lessonId: String) {
        val activity = activity
        if (activity != null) {
            (activity as? BaseActivity)?.showLoading()
            ClassRoomVM.load(lifecycleScope, lessonId, success = { lesson ->
                (activity as? BaseActivity)?.dismissLoading()
                val err = lesson.joinCheck()
                if (err == null) {
                    startActivityForResult(
                        Intent(activity, DeviceTestActivity::class.java),
                        REQUEST_CODE_DEVICE_TEST
                    )
                    // The loaded lesson is kept in RoomHelper's shared field, because
                    // onActivityResult has no other way to get it back after the device test
                    // returns.
                    RoomHelper.INSTANCE.classRoomVM = ClassRoomVM(lesson = lesson)
                } else {
                    (activity as? BaseActivity)?.dismissLoading()
                    CustomDialog(activity)
                        .setMessage(err)
                        .setConfirmListener("我知道了")
                        .show()
                }
            }, failure = {
                (activity as? BaseActivity)?.dismissLoading()
                activity.toast(it)
            })
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the device test result is handled here. Any other request code is left to the
        // superclass.
        if (requestCode == REQUEST_CODE_DEVICE_TEST) {
            if (resultCode == Activity.RESULT_OK) {
                // 进入教室
                RoomHelper.INSTANCE.classRoomVM?.let { vm ->
                    activity?.let { activity ->
                        (activity as? BaseActivity)?.showLoading("加载课件中...")
                        // The classroom opens only after the courseware download reports success.
                        // On failure, the error text or a default message is shown instead.
                        vm.downloadWare { success, error ->
                            (activity as? BaseActivity)?.dismissLoading()
                            if (success) {
                                ClassRoomActivity.launch(requireContext())
                            } else {
                                activity.toast(error ?: "进入教室失败")
                            }
                        }
                    }
                }
            } else {
                // A cancelled or failed device test drops the shared view model, so a later join
                // always starts from checkToJoin again.
                RoomHelper.INSTANCE.classRoomVM = null
            }
        }
    }

    /**
     * Delivered on the main thread, and only while the view exists, because registration is tied
     * to onViewCreated and onDestroyView.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_REFRESH_WAITING -> {
                // Any refresh event reloads the full list, which also clears a single-lesson id.
                loadRefresh()
            }
        }
    }

}
