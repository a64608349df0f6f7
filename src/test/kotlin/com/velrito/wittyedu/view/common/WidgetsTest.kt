/*
 * Exercises shared screens and widgets in Robolectric: the web page screen, the image preview, the
 * timetable's week grid and hour list, the date wheels and the drag listener. layOut measures a
 * view at a set width with up to 8000 px of height and then lays it out, so child sizes and
 * adapter holders exist. touch sends a down at the first point and an up at each later one, so two
 * equal points make a tap and two different points make a swipe. The stub server serves the image
 * and stores the timetable.
 */
package com.velrito.wittyedu.view.common

import android.app.Activity
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.chrisbanes.photoview.PhotoView
import com.haibin.calendarview.CalendarView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.setTimetable
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.view.courseTable.CourseTableFragment
import com.velrito.wittyedu.view.courseTable.fragment.MyCoursePlanFragment
import com.velrito.wittyedu.widget.WittyJSBridge
import com.velrito.wittyedu.widget.WheelView
import com.velrito.wittyedu.widget.WittyWebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class WidgetsTest : ServerTest() {

    private val app get() = RuntimeEnvironment.getApplication()

    private fun View.layOut(width: Int = 1080) {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST))
        layout(0, 0, width, measuredHeight)
    }

    private fun View.touch(vararg points: Pair<Float, Float>) = points.forEachIndexed { i, (x, y) ->
        dispatchTouchEvent(MotionEvent.obtain(0, 0, if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun theWebPageLoadsALocalPageStepsBackAndAJsQuitClosesIt() {
        // Writes a one-line page to the cache dir and loads it as a file URL.
        val page = "file://" + File(app.cacheDir, "help.html").apply { writeText("<title>帮助</title>") }.path
        WebViewActivity.launch(app, page)
        val screen = nextScreen<WebViewActivity>()
        val view = screen.findViewById<WittyWebView>(R.id.webview)
        val web = shadowOf(view)
        assertEquals(page, web.lastLoadedUrl)

        // With two history entries pushed and the page finished, the close icon is expected to
        // show, and the left toolbar button to go back once instead of finishing.
        web.pushEntryToHistory(page)
        web.pushEntryToHistory("$page#next")
        web.webViewClient.onPageFinished(view, "$page#next")
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.iv_close).visibility)
        screen.findViewById<View>(R.id.tb_left).performClick()
        assertEquals(1, web.goBackInvocations)
        assertFalse(screen.isFinishing)

        (web.getJavascriptInterface(WittyJSBridge.NAME) as WittyJSBridge).postMessage("""{"action": 2}""")
        // The bridge's action 2 is expected to finish the screen.
        settle { screen.isFinishing }
    }

    @Test
    fun aPreviewShowsTheImageAndATapClosesIt() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        PreviewMediaActivity.launchForImage(host, System.getProperty("wittyedu.api") + "files/sample.png")
        val preview = nextScreen<PreviewMediaActivity>()
        val photo = preview.findViewById<PhotoView>(R.id.photoView)
        // settle runs until the loaded image has been set on the view.
        settle { photo.drawable != null }
        photo.performClick()
        assertTrue(preview.isFinishing)
    }

    /** Signs in, saves hour 15 on [day] and opens the timetable page of the course table. */
    private fun planWithHour15On(day: Calendar): View {
        signIn()
        var saved = false
        accountManager.setTimetable(scope, Timetable().apply {
            element.add(Timetable.Element().apply { date = day.timeInMillis; piece.add(15) })
        }) { ok, _ -> saved = ok }
        await { saved }
        val table = openTab<CourseTableFragment>(0).second
        // Page 2 of the course table's pager is expected to hold the plan fragment; settle lets it
        // attach before it is looked up.
        table.requireView().findViewById<ViewPager>(R.id.viewpager).currentItem = 2
        settle()
        return table.childFragmentManager.fragments.filterIsInstance<MyCoursePlanFragment>().single().requireView()
    }

    @Test
    fun aTappedCalendarDayShowsItsHours() {
        // the first day selectable is tomorrow; the day after it has hour 15
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }
        val plan = planWithHour15On(day)
        val hours = plan.findViewById<RecyclerView>(R.id.timeRecyclerView)
        // Lays the list out again before each look-up, since a holder for position 15 exists only
        // for a laid-out row.
        val hour15 = { hours.layOut(); hours.findViewHolderForAdapterPosition(15)!!.itemView.findViewById<View>(R.id.wtvTime).isSelected }
        assertFalse(hour15())

        val grid = plan.findViewById<CalendarView>(R.id.weekCalendarView).apply { layOut() }
        // The first child of the grid's second child is taken as the row of day cells, so its
        // width divides into 7 columns.
        val cells = (grid.getChildAt(1) as ViewGroup).getChildAt(0)
        val y = cells.height / 2f
        // a day of the next week (its weekday wrapped round past Saturday) is on the next page: swipe to it
        if (day.get(Calendar.DAY_OF_WEEK) < Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) cells.touch(cells.width * 0.9f to y, cells.width * 0.1f to y)
        // DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so this is the centre of the day's
        // column in a Sunday-first row. At a width of 700, Tuesday (3) gives 100 × 2.5 = 250.
        val x = cells.width / 7f * (day.get(Calendar.DAY_OF_WEEK) - 0.5f)
        cells.touch(x to y, x to y)
        // Selecting the day is expected to show its saved hour 15 as selected.
        assertEquals(day.get(Calendar.DAY_OF_MONTH), grid.selectedCalendar.day)
        assertTrue(hour15())
    }

    // ---- the week grid: tomorrow is a day still to come ----

    @Test
    fun tomorrowInTheWeekGridIsDrawnAsADayToCome() {
        val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        val plan = planWithHour15On(tomorrow)
        val grid = plan.findViewById<CalendarView>(R.id.weekCalendarView).apply { layOut() }
        val cells = (grid.getChildAt(1) as ViewGroup).getChildAt(0)
        val y = cells.height / 2f
        // select the day after tomorrow (a Sunday is on the next page), so tomorrow is drawn unselected with its dot
        val after = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 2) }.get(Calendar.DAY_OF_WEEK)
        // When the day after tomorrow is a Sunday, the grid swipes forward to tap it and then back
        // again, so tomorrow's page is the one drawn.
        if (after == Calendar.SUNDAY) cells.touch(cells.width * 0.9f to y, cells.width * 0.1f to y)
        val x = cells.width / 7f * (after - 0.5f)
        cells.touch(x to y, x to y)
        if (after == Calendar.SUNDAY) cells.touch(cells.width * 0.1f to y, cells.width * 0.9f to y)
        val texts = HashMap<Float, Pair<String, Int>>()
        val dots = HashMap<Float, Int>()
        // A Canvas that records instead of drawing. It keeps day texts by x with their colour and
        // dots by centre x with theirs, so a day's text and its dot are matched by column.
        cells.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts[x] = text to paint.color }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { dots[cx] = paint.color }
        })
        // single fails unless exactly one drawn text is tomorrow's day number.
        val cx = texts.entries.single { it.value.first == tomorrow.get(Calendar.DAY_OF_MONTH).toString() }.key
        // the grid's dark day text and theme-coloured dot, not the grey of the days gone by
        assertEquals(Color.parseColor("#333333"), texts.getValue(cx).second)
        assertEquals(Color.parseColor("#FF7D45"), dots[cx])
    }

    /** Drags the wheel up by one row, slowly, as a finger would. */
    private fun WheelView.dragOneRow() = listOf(300f, 300f - 40 * resources.displayMetrics.density).let { (from, to) ->
        listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
            .forEachIndexed { i, (action, y) -> dispatchTouchEvent(MotionEvent.obtain(0, i * 1000L, action, 10f, y, 0)) }
    }

    @Test
    fun theDateWheelsShowTheDateTheyReport() {
        var got: Triple<Int, Int, Int>? = null
        // at most 15 February 2024, from 31 March 2020
        val popup = DateSelectPopupWindow(Robolectric.buildActivity(Activity::class.java).setup().get(), 2024, 2, 15, 2020, 3, 31) { y, m, d, _ -> got = Triple(y, m, d) }
        // Reads the shown text of the three wheels as numbers, in year, month, day order.
        val shown = { listOf(popup.wheel_year, popup.wheel_month, popup.wheel_day).map { it!!.selectedText!!.toInt() }.let { (y, m, d) -> Triple(y, m, d) } }
        // The wheels open on the earliest date.
        assertEquals(Triple(2020, 3, 31), shown())
        // Moving the month to April clamps the day from 31 to 30, April's last day, and the
        // callback and the wheels agree.
        popup.wheel_month!!.dragOneRow()
        assertEquals(Triple(2020, 4, 30), got)
        assertEquals(got, shown())
        // Moving the year keeps the month and day, giving 2021-04-30.
        popup.wheel_year!!.dragOneRow()
        assertEquals(Triple(2021, 4, 30), got)
        assertEquals(got, shown())
    }

    @Test
    fun aDraggedViewFollowsTheFingerFromItsOwnTouch() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(host)
        FrameLayout(host).apply {
            addView(view, 100, 100)
            measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1000, 1000)
        }
        // The listener is driven directly with touches at x 50, each made of a down, a move and an
        // up.
        val drag = DraggableTouchListener(host)
        val move = { from: Float, to: Float ->
            listOf(MotionEvent.ACTION_DOWN to from, MotionEvent.ACTION_MOVE to to, MotionEvent.ACTION_UP to to)
                .forEach { (action, y) -> drag.onTouch(view, MotionEvent.obtain(0, 0, action, 50f, y, 0)) }
        }
        move(50f, 450f)
        // The first drag moves the finger 400 px, so the view that started at y 0 ends at 400.
        assertEquals(400f, view.y)
        // a new touch lower down moves the view by this finger's way only
        move(500f, 600f)
        // From y 400, a drag of 600 − 500 = 100 px brings it to 500.
        assertEquals(500f, view.y)
    }
}
