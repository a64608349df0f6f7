/*
 * Shows the user's lesson-reminder notices in a paged list and keeps the device calendar in step
 * with reminder events. Paging works from a cursor, the createdTime of the last item in the
 * adapter: loadRefresh fills the list, and loadMore appends pages until a short or empty page
 * arrives. A switch reflects whether any calendar events exist. Turning it off deletes them all,
 * and EventBus actions add, update or delete one event per lesson and then recompute the switch.
 * EventBus registration only lasts from onViewCreated to onDestroyView.
 */
package com.velrito.wittyedu.view.msg.fragment

import android.Manifest
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.toast
import com.velrito.wittyedu.manager.account.noticeManager
import com.velrito.wittyedu.manager.other.LinkHandler
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.view.base.BaseActivity
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.common.util.SystemCalendarUtils
import com.velrito.wittyedu.view.msg.MessageDetailActivity
import com.velrito.wittyedu.view.msg.adapter.CourseReminderAdapter
import kotlinx.android.synthetic.main.fragment_message_course_reminder.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CourseReminderFragment : BaseFragment(R.layout.fragment_message_course_reminder) {

    companion object {
        private val TAG = this::class.java.simpleName
        private const val PAGE_SIZE = 10

        /**
         * Action names matched in onEventBus. The create, update and cancel actions expect a
         * LessonModel in obj1, and any other object is ignored.
         */
        const val EVENT_REMINDER_CREATE = "event_reminder_create"
        const val EVENT_REMINDER_UPDATE = "event_reminder_update"
        const val EVENT_REMINDER_CANCEL = "event_reminder_cancel"

        @JvmStatic
        fun newInstance(): CourseReminderFragment {
            return CourseReminderFragment()
        }
    }

    /**
     * Created on first use and held by the fragment instance, so the list, load-more and click
     * handlers all share one adapter.
     */
    private val adapter: CourseReminderAdapter by lazy {
        CourseReminderAdapter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initListener()
        loadRefresh()
        // Registers after the first load has started and is undone in onDestroyView, so events
        // arrive only while the views exist. EventBus throws if the same subscriber is registered
        // twice, so this pairing must stay balanced.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter
        lifecycleScope.launch {
            // The switch starts on only when the calendar query returns at least one event, and a
            // null or empty result leaves it off.
            slide_sync_system.isChecked = !(SystemCalendarUtils.queryEvents(requireContext()).isNullOrEmpty())
        }
    }

    private fun initListener() {
        refresh_layout.setOnRefreshListener {
            loadRefresh()
        }
        // Every toggle, in either direction, asks for both calendar permissions before anything is
        // changed.
        slide_sync_system.setOnCheckedChangeListener { _, isChecked ->
            requestPermissions(
                arrayOf(
                    Manifest.permission.READ_CALENDAR,
                    Manifest.permission.WRITE_CALENDAR
                )
            ) { isAllGranted ->
                when {
                    isAllGranted -> {
                        if (isChecked) {
                            lifecycleScope.launch {
                                slide_sync_system.isEnabled = false
                                (activity as? BaseActivity)?.showLoading()
                                delay(100)

                                (activity as? BaseActivity)?.dismissLoading()
                                slide_sync_system.isEnabled = true
                            }

                        } else {
                            // Turning the switch off deletes each event the query returns. The
                            // switch stays disabled during the work so it cannot be toggled again
                            // halfway through.
                            lifecycleScope.launch {
                                slide_sync_system.isEnabled = false
                                (activity as? BaseActivity)?.showLoading()
                                val events = SystemCalendarUtils.queryEvents(requireContext())
                                events.forEach { eventModel ->
                                    SystemCalendarUtils.delEvent(requireContext(), eventModel.eventID)
                                }
                                (activity as? BaseActivity)?.dismissLoading()
                                slide_sync_system.isEnabled = true
                            }
                        }
                    }
                    else -> {
                        context?.toast("口才喵需要日历读写权限，否则将导致课程提醒无法正常使用。")
                        // Without both permissions, a toast is shown and the switch goes back to
                        // off, so it never shows syncing as on.
                        slide_sync_system.isChecked = false
                    }
                }

            }

        }
        adapter.loadMoreModule.setOnLoadMoreListener {
            loadMore()
        }
        // Child clicks are only delivered for ids registered here, so wittyLayout must be listed
        // for the listener below to fire.
        adapter.addChildClickViewIds(R.id.wittyLayout)
        adapter.setOnItemChildClickListener { _, view, position ->
            val data = adapter.getItem(position)
            when (view.id) {
                R.id.wittyLayout -> {
                    // The notice is marked read before navigating. A non-empty url is opened as a
                    // link, and otherwise the detail screen opens with the notice.
                    noticeManager.read(data)
                    val link = data.url
                    if (!link.isNullOrEmpty()) {
                        LinkHandler.handleSchema(requireContext(), link)
                    } else {
                        MessageDetailActivity.launch(requireContext(), data)
                    }
                }
            }
        }

    }

    fun refreshFromNavBar() {
        // Scrolls to the top first, so the refreshed first page is what the user sees.
        recyclerView.scrollToPosition(0)
        loadRefresh()
    }

    fun loadRefresh() {
        refresh_layout.isRefreshing = true
        // The cursor is the createdTime of the last loaded item, or 0 when the list is empty, and
        // the refresh flag is passed as true.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(lifecycleScope, lastTime, true, PAGE_SIZE, listOf(NoticeModel.Type.LESSON_REMIND)) { _, notices ->
            refresh_layout.isRefreshing = false
            if (notices.isNullOrEmpty()) {
                // An empty result only sets the empty view, so any list already shown is not
                // cleared.
                adapter.setEmptyView(R.layout.loding_empty_view)
            } else {
                // Replaces the whole list with the returned page.
                adapter.setList(notices)
            }
        }
    }

    private fun loadMore() {
        // Same cursor as in loadRefresh, with the refresh flag false, so the request continues
        // after the last loaded item.
        val lastTime = adapter.data.lastOrNull()?.createdTime ?: 0L
        noticeManager.getNotices(lifecycleScope, lastTime, false, PAGE_SIZE, listOf(NoticeModel.Type.LESSON_REMIND)) { _, notices ->
            if (notices.isNullOrEmpty()) {
                adapter.loadMoreModule.loadMoreEnd()
            } else {
                adapter.addData(notices)
                // A page shorter than PAGE_SIZE means the end was reached. For example, 7 items
                // ends paging, while exactly 10 allows one more request, which ends paging if it
                // comes back empty.
                if (notices.size < PAGE_SIZE) {
                    adapter.loadMoreModule.loadMoreEnd()
                } else {
                    adapter.loadMoreModule.loadMoreComplete()
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so the handlers can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            EVENT_REMINDER_CANCEL -> {
                (event.obj1 as? LessonModel)?.let {
                    lifecycleScope.launch {
                        slide_sync_system.isEnabled = false
                        // The calendar event id comes from the lesson's UUID through uuid2Long, so
                        // create, update and cancel for one lesson all target the same event.
                        SystemCalendarUtils.delEvent(requireActivity(), SystemCalendarUtils.uuid2Long(it.id))
                        // After the change, the switch is recomputed from the events that remain.
                        slide_sync_system.isChecked = !(SystemCalendarUtils.queryEvents(requireContext()).isNullOrEmpty())
                        slide_sync_system.isEnabled = true
                    }
                }
            }
            EVENT_REMINDER_CREATE, EVENT_REMINDER_UPDATE -> {
                (event.obj1 as? LessonModel)?.let {
                    lifecycleScope.launch {
                        slide_sync_system.isEnabled = false
                        // A lesson without an appointment gets 0 as both its start and end time.
                        val startTime = it.appointment?.startTime ?: 0L
                        val endTime = it.appointment?.endTime ?: 0L
                        // The course name and lesson name are joined with no separator.
                        val title = it.courseName + it.name
                        SystemCalendarUtils.addEvent(requireActivity(), SystemCalendarUtils.uuid2Long(it.id), startTime, endTime, title)
                        slide_sync_system.isChecked = !(SystemCalendarUtils.queryEvents(requireContext()).isNullOrEmpty())
                        slide_sync_system.isEnabled = true
                    }
                }
            }
            "event_notice_incoming" -> {
                // Reloads the list when a new notice comes in.
                loadRefresh()
            }
        }
    }


}
