/*
 * Shows the signed-in teacher's profile page: avatar, name, verification state, revenue, lesson
 * count and evaluation score, above a fixed list of text rows that each open another screen. Each
 * new view registers for EventBus, fills the header from cached account data, then calls refresh.
 * Refresh starts an account update and asks getMe for the totals. The header is redrawn by
 * setupMyInfo whenever the account-changed event arrives, so header and totals come from two
 * separate paths.
 */
package com.velrito.wittyedu.view.me

import android.os.Bundle
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.padding
import com.velrito.wittyedu.common.ext.repeatClickLock
import com.velrito.wittyedu.common.ext.statusBarHeight
import com.velrito.wittyedu.common.ext.loadImageForAvatar
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.displayName
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.model.wallet.pointYuan
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getMe
import com.velrito.wittyedu.view.base.BaseFragment
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.login.VerifyActivity
import com.velrito.wittyedu.view.moment.TeacherMomentActivity
import com.velrito.wittyedu.widget.TelDialog

import kotlinx.android.synthetic.main.fragment_me.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MeFragment : BaseFragment(R.layout.fragment_me) {
    companion object {
        const val TAG: String = "MeFragment"
    }

    /**
     * Pairs a row label with an optional action; a row whose callBack is null does nothing when
     * tapped.
     */
    class TextButton(val text: String, val callBack: (() -> Unit)? = null) {

    }

    /**
     * Binds only the label text; taps go through the item click listener set in initListener.
     */
    class TextButtonAdapter: BaseQuickAdapter<TextButton, BaseViewHolder> (R.layout.item_me_text_button) {
        override fun convert(holder: BaseViewHolder, item: TextButton) {
            holder.getView<TextView>(R.id.item_text).text = item.text
        }
    }

    /**
     * Lazy, so one adapter instance serves every view this fragment makes; initView hands it the
     * row list again each time.
     */
    private val textButtonAdapter: TextButtonAdapter by lazy { TextButtonAdapter() }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Registered with each view, as onDestroyView unregisters, so a view made again still
        // follows the events.
        EventBus.getDefault().register(this)
        // Adds the status bar height, read from the view's context, as top padding on the top
        // layout.
        layout_top.padding(top = view.context.statusBarHeight)
        initView()
        initListener()
        setupMyInfo()
        refresh()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        EventBus.getDefault().unregister(this)
    }

    private fun initView() {
        // Both scroll directions are turned off, so the list itself never scrolls; the refresh
        // event scrolls scrollView instead.
        textButtonList.layoutManager = object : LinearLayoutManager(context) {
            override fun canScrollHorizontally(): Boolean {
                return false
            }

            override fun canScrollVertically(): Boolean {
                return false
            }
        }
        textButtonAdapter.setList(getTextButtonList())
        textButtonList.adapter = textButtonAdapter
    }

    private fun initListener() {
        // repeatClickLock is called on the tapped row view before its action, if any, runs.
        textButtonAdapter.setOnItemClickListener { _, view, position ->
            view.repeatClickLock()

            textButtonAdapter.getItem(position).callBack?.invoke()
        }


        refresh_layout.setOnRefreshListener {
            refresh()
        }


        iv_setting.setOnClickListener {
            SettingActivity.launch(requireContext())
        }


        avatar.setOnClickListener {
            AvatarActivity.launchForUser(requireContext())
        }


    }

    /**
     * Reads only the cached teacherInfo and makes no request. The hasAuth branch sets a first
     * state, and a non-null teacherInfo then overrides the visibility by its master flag. For
     * example, with hasAuth false and a non-master user, the unverified label ends hidden and the
     * verified label shown, while the three totals keep "- -".
     */
    private fun setupMyInfo() {
        val user = accountManager.teacherInfo
        avatar.loadImageForAvatar(user?.avatar)
        tv_name.text = accountManager.displayName
        if (accountManager.hasAuth) {
            // 已认证
            tv_unauth_status.visibility = GONE
            tv_auth_status.visibility = VISIBLE
            tv_desc.visibility = GONE

            tv_master_tag.visibility = GONE
            wittyRatingBar.visibility=GONE

            // A missing score or evaluation shows as 0.
            tv_comment_integral.text = (user?.score?.evaluation ?: 0).toString()
        } else {
            // 未认证
            tv_unauth_status.visibility = VISIBLE
            tv_auth_status.visibility = GONE
            tv_desc.visibility = GONE

            tv_master_tag.visibility = GONE
            wittyRatingBar.visibility=GONE

            tv_total_revenue.text = "- -"
            tv_course_count.text = "- -"
            tv_comment_integral.text = "- -"
        }

        user?.apply {
            if (master) {
                tv_unauth_status.visibility = GONE
                tv_auth_status.visibility = GONE
                tv_desc.visibility = VISIBLE

                tv_master_tag.visibility = VISIBLE
                wittyRatingBar.visibility=GONE

                // Master teachers show their introduce text in place of the rating bar.
                tv_desc.text = introduce
            } else {
                tv_unauth_status.visibility = GONE
                tv_auth_status.visibility = VISIBLE
                tv_desc.visibility = GONE

                tv_master_tag.visibility = GONE
                tv_desc.visibility = GONE
                wittyRatingBar.visibility=VISIBLE
                // Non-masters see score.level on the rating bar, which is disabled so it only
                // displays the level.
                wittyRatingBar.setRatingNum(score.level)
                wittyRatingBar.isEnabled=false
            }
        }
    }

    /**
     * The spinner is turned on here and turned off only inside the getMe callback.
     */
    private fun refresh() {
        refresh_layout.isRefreshing = true

        // The callback is empty; the header is redrawn by setupMyInfo when the account-changed
        // event arrives.
        accountManager.updateMyInfo(lifecycleScope) {}

        // The callback switches to Main before touching views. The spinner stops whether or not
        // the call succeeded, and the figures are written only when result.success is non-null,
        // after which account info is fetched again. The view's scope drops the answer once the
        // view is gone; a new view asks again.
        ApiHelper.INSTANCE.getMe(viewLifecycleOwner.lifecycleScope) { result ->
            withContext(Dispatchers.Main) {
                refresh_layout.isRefreshing = false
                result.success?.run {
                    // Total income is turned into display text through pointYuan.
                    tv_total_revenue.text = this.getTotalIncome().pointYuan
                    tv_course_count.text = this.lessonCnt.toString()
                    accountManager.updateMyInfo(lifecycleScope) {}
                }
            }
        }
    }

    /**
     * Delivered on the main thread, so setupMyInfo and refresh can touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventBus(event: Event) {
        when (event.action) {
            "event_current_account_info_changed" -> {
                setupMyInfo()
            }
            "event_refresh_fragment" -> {
                // Reacts only when obj1 is a String equal to this name; any other value, including
                // a non-String, is ignored.
                if (event.obj1 as? String == "MeFragment") {
                    scrollView.scrollTo(0, 0)
                    refresh()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Each action calls requireContext when its row is tapped, not when the list is built.
     */
    private fun getTextButtonList(): List<TextButton> {
        val items = mutableListOf<TextButton>()
        items.add(TextButton("老师认证") {
            VerifyActivity.launch(requireContext(), true)
        })
        items.add(TextButton("口碑详情") {
            // With no current account the id is empty, so the page is opened with an empty
            // teacherId.
            val id = accountManager.currentAccount?.id ?: ""
            WebViewActivity.launch(
                requireContext(), String.format("https://www.app.example/static/vue-public-praise?teacherId=%s", id)
            )
        })
        items.add(TextButton("我的收益") {
            val id = accountManager.currentAccount?.id ?: ""
            WebViewActivity.launch(
                requireContext(), String.format("https://www.app.example/static/vue-profit?user=%s", id)
            )
        })
        items.add(TextButton("老师风采") {
            TeacherMomentActivity.launch(requireContext())
        })
        items.add(TextButton("联系教管") {
            // Opens a call dialog with a fixed contact number.
            TelDialog(requireContext(), "400-000-0000").show()
        })
        return items
    }
}
