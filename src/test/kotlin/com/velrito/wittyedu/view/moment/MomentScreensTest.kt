/*
 * Drives the moment screens under Robolectric against ApiServer: publishing, deleting, liking,
 * commenting and replying, searching and reporting. Each test signs in, opens screens through
 * startScreen or nextScreen, acts on views with performClick or setText, and waits on view state
 * with settle or await before asserting. The helpers wait for a RecyclerView row to be laid out
 * before touching it, and pass the comment input's result back by hand to the screen that opened
 * it. Several tests also read the server side directly, through momentManager, ApiHelper or
 * ApiServer.kept, to check that a change reached it and was not only shown.
 */
package com.velrito.wittyedu.view.moment

import android.app.Activity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.chad.library.adapter.base.BaseQuickAdapter
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.net.http.ApiHelper
import com.velrito.wittyedu.net.http.getCommentReplies
import com.velrito.wittyedu.net.http.response.TeacherRank
import com.velrito.wittyedu.view.common.CommentInputActivity
import com.velrito.wittyedu.view.common.ComplaintActivity
import com.velrito.wittyedu.view.common.PublishMomentActivity
import com.velrito.wittyedu.view.dialog.CommentDialog
import com.velrito.wittyedu.view.moment.adapter.ReplayDetailsAdapter
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubserver.ApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MomentScreensTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Returns the adapter's backing data list, so assertions see every item the screen holds, not
     * just the rows laid out. The unchecked cast lets the caller name the element type T; an
     * adapter that is not a BaseQuickAdapter throws ClassCastException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> RecyclerView.items() = (adapter as BaseQuickAdapter<T, *>).data

    /** Taps the view [id] in row [position] of the list, once the list has laid that row out. */
    private fun RecyclerView.tap(position: Int, id: Int? = null) {
        // A row that is not yet bound has no view holder, so the lookup below would be null;
        // waiting here lets the !! hold for any row the list can lay out.
        settle { findViewHolderForAdapterPosition(position) != null }
        val row = findViewHolderForAdapterPosition(position)!!.itemView
        (if (id == null) row else row.findViewById<View>(id)).performClick()
    }

    /** Writes [text] in the comment input [from] opened and hands it back, as the input screen does. */
    private fun write(text: String, from: Activity) {
        // The input screen must already have been started, by the click made just before each
        // call.
        val input = nextScreen<CommentInputActivity>()
        input.findViewById<EditText>(R.id.et_content).setText(text)
        input.findViewById<View>(R.id.btn_send).performClick()
        // Robolectric does not hand a finished activity's result back on its own, so the input's
        // intent, result code and result data are delivered to from as if the input had returned.
        shadowOf(from).receiveResult(input.intent, shadowOf(input).resultCode, shadowOf(input).resultIntent)
    }

    /**
     * Opening by id from a blank host and then waiting for tv_content to have text returns the
     * screen with its moment already loaded.
     */
    private fun details(id: String): MomentDetailsActivity {
        MomentDetailsActivity.launchForId(startScreen<Activity>(), id)
        return nextScreen<MomentDetailsActivity>().also { d -> settle { d.findViewById<TextView>(R.id.tv_content).text.isNotEmpty() } }
    }

    @Test
    fun aPublishedMomentIsInTheMineTabAndDeletingItTakesItOffTheGrid() {
        signIn()
        val hub = startScreen<TeacherMomentActivity>()
        val pager = hub.findViewById<ViewPager2>(R.id.viewpager)
        // all, mine, then one tab per rank of the stand-in
        settle { pager.adapter!!.itemCount == 4 }
        pager.currentItem = 1
        // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id, which is
        // the position by default, so tab 1 is found as "f1" once the pager has created it.
        settle { hub.supportFragmentManager.findFragmentByTag("f1")?.view != null }
        val mine = hub.supportFragmentManager.findFragmentByTag("f1")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Waiting for the empty-list message makes sure the first load has finished, so the list
        // can only gain the moment published below.
        settle { mine.findViewById<TextView>(R.id.tv_message)?.text == "暂无风采，快去拍摄一下吧" }

        // The array is 1500 * 1024 = 1,536,000 bytes; it.toByte() wraps, so the content repeats
        // every 256 bytes.
        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1500 * 1024) { it.toByte() }) }
        val cover = File(app.cacheDir, "cover.png").apply { writeBytes(ByteArray(300) { 7 }) }
        PublishMomentActivity.launchForPublishMoment(hub, video.path, cover.path)
        val publish = nextScreen<PublishMomentActivity>()
        val button = publish.findViewById<View>(R.id.btn_publish)
        val text = publish.findViewById<EditText>(R.id.et_content)
        // The button follows the text: off while it is empty, still off for whitespace only, on
        // once there is visible text.
        assertFalse(button.isEnabled)
        text.setText("   ")
        assertFalse(button.isEnabled)
        text.setText("第一条风采")
        assertTrue(button.isEnabled)
        button.performClick()
        settle { publish.isFinishing }
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
        // Nothing refreshes the list here, so the new moment must reach the mine tab from the
        // publish itself.
        assertEquals(listOf("第一条风采"), mine.items<MomentModel>().map { it.text })

        // the owner's more menu: delete, report
        mine.tap(0, R.id.image)
        val details = nextScreen<MomentDetailsActivity>()
        details.findViewById<View>(R.id.tb_right).performClick()
        // Tapping the first menu row deletes; the detail screen finishing and the list emptying
        // show the server delete went through and the grid followed it.
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.item_list).tap(0)
        settle { details.isFinishing }
        assertTrue(mine.items<MomentModel>().isEmpty())
    }

    @Test
    fun theMomentGridKeepsItsAnswerAndEventsWhileItsViewIsGone() {
        signIn()
        val fm = startScreen<TeacherMomentActivity>().supportFragmentManager
        val list = TeacherMomentListFragment.newInstance(TeacherRank().apply { id = "0" })
        // the first refresh goes out on resume; the view goes (as on the back stack) before the answer comes
        fm.beginTransaction().add(android.R.id.content, list).commitNow()
        fm.beginTransaction().detach(list).commitNow()
        // Waits until lifecycleScope has no running child coroutines, so any request started
        // before the detach has finished while the fragment had no view to show it in.
        await { list.lifecycleScope.coroutineContext.job.children.none() }
        fm.beginTransaction().attach(list).commitNow()
        val grid = list.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // Read right after attach with no wait, so the two moments, newest id first, must come
        // from what the fragment kept rather than from a new request.
        assertEquals(listOf("moment-2", "moment-1"), grid.items<MomentModel>().map { it.id })

        grid.tap(0, R.id.tv_like)
        // A like on the rebuilt view still updates the row, so click handling and its result
        // survived the view being destroyed.
        settle { grid.items<MomentModel>()[0].likeCount == 1 }
    }

    @Test
    fun aMomentOpenedByIdIsFetchedAgainWhenRecreatedFirst() {
        signIn()
        // the server answers nobody (its handler holds this lock) until the screen is recreated
        val again = synchronized(ApiServer) {
            MomentDetailsActivity.launchForId(startScreen<Activity>(), "moment-1")
            nextScreen<MomentDetailsActivity>()
            screens.last().recreate().get()
        }
        // The content only appears after the lock is released and the recreated screen's request
        // is answered.
        settle { again.findViewById<TextView>(R.id.tv_content).text == "今天的课堂很精彩" }
    }

    @Test
    fun aLikeChangesTheCountTheServerGivesNext() {
        signIn()
        val like = details("moment-1").findViewById<TextView>(R.id.tv_like)
        assertEquals("0", like.text)
        like.performClick()
        settle { like.text == "1" }
        var read: MomentModel? = null
        // Reading the moment back through momentManager checks the count the server now hands out,
        // not just the label the click changed.
        momentManager.getMoment(scope, "moment-1") { _, m -> read = m }
        await { read != null }
        assertEquals(1, read!!.likeCount)

        // A second tap undoes the like, taking the count back to 0.
        like.performClick()
        settle { like.text == "0" }
    }

    @Test
    fun aCommentAndItsReplyAreInTheThread() {
        signIn()
        val details = details("moment-2")
        details.findViewById<View>(R.id.tv_comment).performClick()
        // The comment sheet is a fragment added under the tag MomentComment; its views can only be
        // read once its view exists.
        settle { details.supportFragmentManager.findFragmentByTag("MomentComment")?.view != null }
        val sheet = (details.supportFragmentManager.findFragmentByTag("MomentComment") as CommentDialog).requireView()
        sheet.findViewById<View>(R.id.tv_comment_input).performClick()
        write("讲得真好", details)
        val comments = sheet.findViewById<RecyclerView>(R.id.recyclerView)
        // One comment in the list and the title count both come from the result write passed back
        // to the details screen.
        settle { comments.items<CommentModel>().size == 1 }
        assertEquals("评论（1）", sheet.findViewById<TextView>(R.id.tv_comment_title).text)

        comments.tap(0, R.id.layout_reply)
        val thread = nextScreen<ReplyDetailsActivity>()
        val rows = thread.findViewById<RecyclerView>(R.id.recyclerView)
        settle { !thread.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        thread.findViewById<View>(R.id.tv_comment_input).performClick()
        write("谢谢", thread)
        // The reply screen lists the parent comment first and its replies after it, so one reply
        // makes two rows, while tv_comment_num counts only the reply.
        settle { (rows.adapter as ReplayDetailsAdapter).itemCount == 2 }
        assertEquals(listOf("讲得真好", "谢谢"), (rows.adapter as ReplayDetailsAdapter).items.map { it.info.content })
        assertEquals("1", thread.findViewById<TextView>(R.id.tv_comment_num).text)

        var replies: List<CommentModel>? = null
        // Asking the server for the comment's replies checks that the reply was stored under that
        // comment and not only shown.
        ApiHelper.INSTANCE.getCommentReplies(scope, comments.items<CommentModel>()[0].id) { replies = it.success }
        await { replies != null }
        assertEquals(listOf("谢谢"), replies!!.map { it.info.content })
    }

    @Test
    fun aSearchWithNoHitShowsTheEmptyView() {
        signIn()
        val search = startScreen<MomentSearchActivity>()
        val results = search.findViewById<RecyclerView>(R.id.recyclerView)
        val edit = search.findViewById<EditText>(R.id.edit)
        edit.setText("朗读")
        // onEditorAction with IME_ACTION_SEARCH runs the search as the keyboard's search key
        // would.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle { results.items<MomentModel>().isNotEmpty() }
        assertEquals(listOf("moment-2"), results.items<MomentModel>().map { it.id })
        // A null tv_message means no empty view is shown while there are hits.
        assertNull(results.findViewById<TextView>(R.id.tv_message))

        edit.setText("没有这样的风采")
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        settle { results.findViewById<TextView>(R.id.tv_message)?.text == "暂无该搜索内容哦~" }
        // The earlier hits are cleared, not kept beside the empty view.
        assertTrue(results.items<MomentModel>().isEmpty())
    }

    @Test
    fun aReportNeedsAReasonAndText() {
        signIn()
        // another's moment: report only
        details("moment-1").findViewById<View>(R.id.tb_right).performClick()
        ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.item_list).tap(0)
        val report = nextScreen<ComplaintActivity>()
        val send = report.findViewById<View>(R.id.btn_ok)
        report.findViewById<EditText>(R.id.edit).setText("内容不实")
        // Text alone is not enough: sending stays off until a reason row is chosen, and
        // whitespace-only text turns it off again even with a reason chosen.
        assertFalse(send.isEnabled)
        report.findViewById<RecyclerView>(R.id.recyclerView).tap(0, R.id.tv_type)
        assertTrue(send.isEnabled)
        report.findViewById<EditText>(R.id.edit).setText(" ")
        assertFalse(send.isEnabled)
        report.findViewById<EditText>(R.id.edit).setText("内容不实")
        send.performClick()
        settle { report.isFinishing }
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast())
        // single() fails unless exactly one complaint was stored, so a duplicate send would also
        // fail here.
        assertEquals("内容不实", ApiServer.kept("complaints").single().asJsonObject.get("content").asString)
    }

    // ---- the publish and report screens made again from their saved state

    private inline fun <reified T : Activity> restored(): T = org.robolectric.Robolectric
        .buildActivity(T::class.java, shadowOf(app).nextStartedActivity).setup().also { screens += it }.recreate().get()

    /**
     * Each screen is built from the intent the app last started and recreated before any input, so
     * the moment id and the video and cover paths must survive through saved state for the sends
     * to work.
     */
    @Test
    fun aRecreatedReportOrPublishScreenStillSends() {
        signIn()
        val host = startScreen<Activity>()
        ComplaintActivity.launchForMoment(host, "moment-1")
        val report = restored<ComplaintActivity>()
        report.findViewById<RecyclerView>(R.id.recyclerView).tap(0, R.id.tv_type)
        report.findViewById<EditText>(R.id.edit).setText("内容不实")
        report.findViewById<View>(R.id.btn_ok).performClick()
        settle { report.isFinishing }
        // The complaint carries the moment id given at launch, read back after the recreation.
        assertEquals("moment-1", ApiServer.kept("complaints").single().asJsonObject.get("momentId").asString)

        val video = File(app.cacheDir, "clip.mp4").apply { writeBytes(ByteArray(1500 * 1024) { it.toByte() }) }
        PublishMomentActivity.launchForPublishMoment(host, video.path, File(app.cacheDir, "cover.png").apply { writeBytes(ByteArray(300)) }.path)
        val publish = restored<PublishMomentActivity>()
        publish.findViewById<EditText>(R.id.et_content).setText("又一条风采")
        publish.findViewById<View>(R.id.btn_publish).performClick()
        settle { publish.isFinishing }
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast())
    }
}
