/*
 * Drives the course tab and its search and application-record screens under Robolectric against
 * the stub ApiServer, checking what the server's data makes the lists show. Small helpers find a
 * RecyclerView by id and read the data of its BaseQuickAdapter. Others wait for a pager page or a
 * bound row before touching it, and pop the next started activity to read the URL handed to
 * WebViewActivity. Every test signs in before opening a screen. Some first edit ApiServer.data so
 * the server answers with extra or changed records, and one reads it back to see what the app
 * wrote.
 */
package com.velrito.wittyedu.view.course

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.model.course.CourseGroup
import com.velrito.wittyedu.net.http.response.TeachableInfo
import com.velrito.wittyedu.view.common.WebViewActivity
import com.velrito.wittyedu.view.course.fragment.MyCourseFragment
import com.velrito.wittyedu.view.course.fragment.StandardCourseFragment
import com.velrito.wittyedu.widget.SlideButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubserver.ApiServer

@RunWith(RobolectricTestRunner::class)
class CourseTest : ServerTest() {

    /**
     * Every helper below reaches its list through here, defaulting to the id most screens use;
     * callers that need a second list pass its id.
     */
    private fun list(root: View, id: Int = R.id.recyclerView) = root.findViewById<RecyclerView>(id)

    @Suppress("UNCHECKED_CAST")
    private fun <T> items(root: View, id: Int = R.id.recyclerView) = (list(root, id).adapter as BaseQuickAdapter<T, *>).data

    private fun names(root: View) = items<CourseGroup>(root).map { it.name }

    /**
     * Pages are found by the tag "f" followed by their index; the wait lets the page create its
     * view before requireView, which throws on a fragment without one.
     */
    private fun page(fm: FragmentManager, index: Int): View {
        await { fm.findFragmentByTag("f$index")?.view != null }
        return fm.findFragmentByTag("f$index")!!.requireView()
    }

    /**
     * A row has a view holder only once the list has laid it out, so the wait comes before the
     * click and the !! cannot fail afterwards.
     */
    private fun tapRow(root: View, position: Int, id: Int = R.id.recyclerView) {
        await { list(root, id).findViewHolderForAdapterPosition(position) != null }
        list(root, id).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call reads the next one started;
     * the web_url extra must be present or the !! throws.
     */
    private fun openedUrl(activity: Activity): String {
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component?.className)
        return intent.getStringExtra("web_url")!!
    }

    /**
     * The bar's first child holds the tab views in order, so index picks a tab by position.
     */
    private fun tab(bar: View, index: Int) = ((bar as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(index).performClick()

    @Test
    fun theCataloguePagesAndTheirPagingFollowTheServer() {
        // Twelve copies of the second course are added, each a minute older than the one before:
        // copy i gets the host's time minus 60,000 × (i + 1) ms, so copy 0 is 1 minute and copy 11
        // is 12 minutes older. Each copy also gets its own first-stage id.
        val courses = ApiServer.data.getAsJsonArray("courses")
        val host = courses[1].asJsonObject
        repeat(12) { i ->
            courses.add(host.deepCopy().apply {
                addProperty("name", "课程$i")
                addProperty("createdTime", host["createdTime"].asLong - 60_000L * (i + 1))
                getAsJsonArray("stageList")[0].asJsonObject.addProperty("_id", "extra-$i")
            })
        }
        signIn()
        val (activity, course) = openTab<CourseFragment>(2)
        // Each click must start exactly the named screen; because nextStartedActivity consumes the
        // intent, the record check sees only the second start.
        course.requireView().findViewById<View>(R.id.tv_search).performClick()
        assertEquals(CourseSearchActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        course.requireView().findViewById<View>(R.id.btn_record).performClick()
        assertEquals(CourseApplyRecordActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        val standard = course.childFragmentManager.fragments.first { it is StandardCourseFragment }
        val root = standard.requireView()
        // The norm section turns visible only after its load, and the wait keeps the item count
        // from being read on an empty list.
        await { root.findViewById<View>(R.id.norm_layout).visibility == View.VISIBLE }
        assertEquals(1, list(root, R.id.teaching_norm_list).adapter!!.itemCount)

        val all = page(standard.childFragmentManager, 0)
        // With the host newest, the copies in index order and the remaining course last, the
        // catalogue holds 14 courses.
        val newestFirst = listOf("小主持人进阶") + (0 until 12).map { "课程$it" } + "少儿口才启蒙"
        // The first page shows 10 of them.
        await { names(all).size == 10 }
        assertEquals(newestFirst.take(10), names(all))
        (list(all).adapter as BaseQuickAdapter<*, *>).loadMoreModule.loadMoreToLoading()
        // The load-more call above asks for the next page; 14 = 10 + 4 means the rest came back in
        // the same order.
        await { names(all).size == 14 }
        assertEquals(newestFirst, names(all))

        // Tab 1 opens the second page, which holds only the level-zero course.
        tab(root.findViewById(R.id.platformTabBar), 1)
        val levelZero = page(standard.childFragmentManager, 1)
        await { names(levelZero).isNotEmpty() }
        assertEquals(listOf("少儿口才启蒙"), names(levelZero))
        tapRow(levelZero, 0)
        // Tapping that course opens WebViewActivity with the course id and the signed-in user at
        // the end of the URL.
        assertTrue(openedUrl(activity).endsWith("vue-lecture?courseraId=course-1&user=teacher-1"))
    }

    @Test
    fun aSearchWithNoHitShowsTheEmptyPage() {
        signIn()
        val activity = startScreen<CourseSearchActivity>()
        val edit = activity.findViewById<View>(R.id.searchBar).findViewById<EditText>(R.id.edit)
        fun search(text: String) {
            // onEditorAction with IME_ACTION_SEARCH runs the same path as the keyboard's search
            // key.
            edit.setText(text)
            edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        val empty = activity.findViewById<View>(R.id.layout_empty)
        val result = activity.findViewById<View>(R.id.tv_result)
        search("没有这门课")
        // An unmatched query shows the empty layout and hides the result line; a matching one
        // below reverses both.
        await { empty.visibility == View.VISIBLE }
        assertEquals(View.GONE, result.visibility)

        search("主持")
        // The decor view is used as root so the result list is found anywhere in the window.
        await { names(activity.window.decorView).isNotEmpty() }
        assertEquals(listOf("小主持人进阶"), names(activity.window.decorView))
        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, result.visibility)
    }

    @Test
    fun theApplicationRecordsShowTheirStatusPerTab() {
        signIn()
        val activity = startScreen<CourseApplyRecordActivity>()
        val fm = activity.supportFragmentManager
        val study = page(fm, 0)
        await { items<Any>(study).isNotEmpty() }
        // Tapping first makes sure the row is bound, so the status read on the next line finds its
        // holder.
        tapRow(study, 0)
        assertEquals("审核通过", list(study).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_status).text)
        assertTrue(openedUrl(activity).endsWith("courseraId=course-1&user=teacher-1"))

        // The second tab switches to page 1, whose first record carries a different status.
        activity.findViewById<View>(R.id.tv_tab_2).performClick()
        val trial = page(fm, 1)
        await { items<Any>(trial).isNotEmpty() }
        tapRow(trial, 0)
        assertEquals("待试讲", list(trial).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.tv_status).text)
    }

    @Test
    fun aCourseSwitchedOffStaysOffOnTheNextLoad() {
        signIn()
        val (activity, course) = openTab<CourseFragment>(2)
        // Tab 1 of the course screen shows MyCourseFragment; its coach list must hold two courses
        // before any switch is read.
        tab(course.requireView().findViewById(R.id.tabBar), 1)
        val mine: Fragment = course.childFragmentManager.fragments.first { it is MyCourseFragment }
        await { mine.view != null && items<Any>(mine.requireView(), R.id.coachRecyclerView).size == 2 }
        val root = mine.requireView()
        fun slide(position: Int): SlideButton {
            await { list(root, R.id.coachRecyclerView).findViewHolderForAdapterPosition(position) != null }
            return list(root, R.id.coachRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView.findViewById(R.id.slide)
        }
        assertTrue(slide(0).isChecked)
        await { items<Any>(root, R.id.studyRecyclerView).size == 1 }
        // Switching the first course off must reach the server, which stores the course's stage
        // name in the first account's blockList.
        slide(0).performClick()
        val blocked = ApiServer.data.getAsJsonArray("accounts")[0].asJsonObject["teacherInfo"].asJsonObject.getAsJsonArray("blockList")
        await { blocked.size() == 1 }
        assertEquals("少儿口才启蒙L1", blocked[0].asString)

        // The current first item is kept so the wait below can tell the reload by identity: the
        // new list must hold a different object at index 0.
        val first = items<Any>(root, R.id.coachRecyclerView)[0]
        // Tapping the course tab again reloads the lists; the first course now comes back with
        // teachable false, the second still true.
        activity.findViewById<ViewGroup>(R.id.nav_bar).getChildAt(2).performClick()
        await { items<Any>(root, R.id.coachRecyclerView).let { it.size == 2 && it[0] !== first } }
        assertEquals(listOf(false, true), items<TeachableInfo>(root, R.id.coachRecyclerView).map { it.teachable })
    }
}
