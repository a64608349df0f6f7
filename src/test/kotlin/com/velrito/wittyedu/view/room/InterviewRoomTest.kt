/*
 * Walks one interview from the applicant's side against the in-process gateway. A peer publishes
 * as the interviewer, and slow-link notices on each feed raise different toasts. A gateway stop
 * and restart shows and then clears the reconnect hint. The stop button ends the applicant's feed,
 * as a second peer sees. Each stage waits with await before the next one starts.
 */
package com.velrito.wittyedu.view.room

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.velrito.wittyedu.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubjanus.JanusServer

@RunWith(RobolectricTestRunner::class)
class InterviewRoomTest : RoomTest() {

    private companion object {
        // the applicant's room is their phone number
        const val ROOM = 13800000001L
        /**
         * Kept apart from ROOM, which is the applicant's own feed id, so a slow link can be aimed
         * at either feed.
         */
        const val INTERVIEWER_FEED = 1L
    }

    @Test
    fun theInterviewJoinsReconnectsAndLeaves() {
        signIn()
        val interviewer = peer()
        interviewer.publish(ROOM, INTERVIEWER_FEED, "interviewer")
        val controller = track(Robolectric.buildActivity(InterviewRoomActivity::class.java)).setup()
        val activity = controller.get()
        val large = activity.findViewById<FrameLayout>(R.id.large_renderer)
        val hint = activity.findViewById<TextView>(R.id.hint)
        // the interviewer large, the applicant small
        await { large.childCount == 1 }
        assertEquals(1, activity.findViewById<FrameLayout>(R.id.small_renderer).childCount)
        // Subscribing to feed ROOM shows that the screen published the applicant under the room
        // number.
        assertEquals("attached", interviewer.subscribe(ROOM, ROOM).get("videoroom").asString)

        JanusServer.slowLink(ROOM, INTERVIEWER_FEED)
        await { ShadowToast.getTextOfLatestToast() == "对方网络不佳" }
        JanusServer.slowLink(ROOM, ROOM)
        await { ShadowToast.getTextOfLatestToast() == "当前网络不佳" }

        // the gateway goes away and comes back
        JanusServer.stop()
        await { hint.visibility == View.VISIBLE && hint.text == "网络中断，正在尝试重连…" }
        assertEquals(0, large.childCount)
        // Same port, so the address that RoomTest set still reaches the gateway.
        JanusServer.start(janusPort)
        await { hint.visibility == View.GONE && large.childCount == 1 }

        // leaving ends the applicant's feed
        val watcher = peer()
        // Joins before the click, so it is already in the room to see the applicant go.
        watcher.watch(ROOM, 2L, "watcher")
        activity.findViewById<View>(R.id.btn_stop).performClick()
        assertEquals(true, activity.isFinishing)
        controller.pause().stop().destroy()
        assertNotNull(watcher.await(10_000) { it.toString().contains("\"leaving\":$ROOM") || it.toString().contains("\"unpublished\":$ROOM") })
    }
}
