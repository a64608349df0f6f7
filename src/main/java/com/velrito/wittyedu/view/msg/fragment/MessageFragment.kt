/*
 * Builds the message tab: pads the title bar below the status bar, hosts one
 * CourseReminderFragment in fl_reminder, and opens the comment list and the parent comment list
 * from two text views. While its view exists it is registered on the default EventBus. An
 * EVENT_REFRESH_FRAGMENT event whose obj1 equals TAG is passed on to the hosted reminder
 * fragment's refreshFromNavBar. initView and initListener run from onViewCreated, where
 * requireView already returns the created view.
 */
package com.velrito.wittyedu.view.msg.fragment

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.view.MainActivity
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.msg.MessageCommentListActivity
import com.velrito.wittyedu.view.msg.MessageParentCommentListActivity
import com.velrito.wittyedu.widget.TitleBar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 消息: the ways to the comment notices and the parent evaluations, above the lesson reminders.
 */
class MessageFragment : BaseFragment(R.layout.fragment_message) {

    companion object {
        /**
         * The target id that navigation bar refresh events carry in obj1.
         */
        const val TAG = "MessageFragment"

        @JvmStatic
        fun newInstance() = MessageFragment()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView(view)
        initListener()
        // Registering after the views are set up means a main-thread event finds the child
        // fragment already added; onDestroyView unregisters, so events stop once the view is gone.
        EventBus.getDefault().register(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView(view: View) {
        // Top padding equal to the status bar height keeps the title clear of the status bar.
        requireView().findViewById<TitleBar>(R.id.title_bar).padding(top = view.context.statusBarHeight)
        // The child fragment outlives this view, so it is added only once.
        if (childFragmentManager.findFragmentById(R.id.fl_reminder) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.fl_reminder, CourseReminderFragment.newInstance())
                .commit()
        }
    }

    private fun initListener() {
        requireView().findViewById<TextView>(R.id.tv_comment).setOnClickListener {
            MessageCommentListActivity.launch(requireContext())
        }
        requireView().findViewById<TextView>(R.id.tv_parent_comment).setOnClickListener {
            MessageParentCommentListActivity.launch(requireContext())
        }
    }

    /**
     * Does nothing when no CourseReminderFragment sits in fl_reminder, because the as? cast then
     * yields null.
     */
    fun refreshFromNavBar() {
        (childFragmentManager.findFragmentById(R.id.fl_reminder) as? CourseReminderFragment)?.refreshFromNavBar()
    }

    /**
     * 导航栏点击刷新
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            // Events for other targets, or with a non-String obj1, are ignored; other actions fall
            // through the when without effect.
            MainActivity.EVENT_REFRESH_FRAGMENT -> if (event.obj1 as? String == TAG) refreshFromNavBar()
        }
    }
}
