/*
 * Checks the notice manager's server fetch, its local cache and its read state. fetch asks the
 * server for the given types and waits on the callback. getNoticesFromDB then reads the cache with
 * the same paging arguments, keyed by account and type. Marking a notice read fires its
 * readChanged hook, and the read state must survive both a cache read and a fresh fetch by a new
 * manager for the same account.
 */
package com.velrito.wittyedu.manager

import com.velrito.wittyedu.manager.account.noticeManager
import com.velrito.wittyedu.manager.notice.NoticeManager
import com.velrito.wittyedu.model.notice.NoticeModel
import com.velrito.wittyedu.model.notice.lesson
import com.velrito.wittyedu.model.notice.moment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoticeManagerTest : ServerTest() {

    private fun fetch(manager: NoticeManager, types: List<Int>): List<NoticeModel> {
        var notices: List<NoticeModel>? = null
        manager.getNotices(scope, 0, true, 10, types) { _, list -> notices = list }
        await { notices != null }
        return notices!!
    }

    @Test
    fun newNoticesAreUnreadAndAReadOneStaysRead() {
        signIn()
        val reminder = fetch(noticeManager, listOf(6)).single()
        assertEquals("notice-1", reminder.id)
        assertFalse(reminder.isRead)
        assertEquals(listOf("notice-1"), noticeManager.getNoticesFromDB(0, true, 10, listOf(6)).map { it.id })

        var changed: Boolean? = null
        reminder.readChanged = { changed = it }
        // readChanged is checked with no await, so read reports synchronously.
        noticeManager.read(reminder)

        assertEquals(true, changed)
        assertTrue(noticeManager.getNoticesFromDB(0, true, 10, listOf(6)).single().isRead)
        assertTrue(fetch(NoticeManager("teacher-1"), listOf(6)).single().isRead)
        // Refetching must not add a second cached row for the same notice.
        assertEquals(1, noticeManager.getNoticesFromDB(0, true, 10, listOf(6)).size)
    }

    @Test
    fun aNoticeGivesItsLessonOrMomentEachTimeItIsAsked() {
        signIn()
        val notices = fetch(noticeManager, listOf(6, 23))
        val reminder = notices.first { it.id == "notice-1" }
        val comment = notices.first { it.id == "notice-3" }
        // Each lookup is done twice to check that a repeated call gives the same answer.
        assertEquals("lesson-1", reminder.lesson()?.id)
        assertEquals("lesson-1", reminder.lesson()?.id)
        assertEquals("moment-1", comment.moment()?.id)
        assertEquals("moment-1", comment.moment()?.id)
    }

    @Test
    fun theCacheKeepsEachTypeAndEachAccountApart() {
        signIn()
        fetch(noticeManager, listOf(6, 12))
        assertEquals(listOf("notice-2"), noticeManager.getNoticesFromDB(0, true, 10, listOf(12)).map { it.id })
        // A manager for another account sees nothing in the cache that was filled for teacher-1.
        assertTrue(NoticeManager("teacher-2").getNoticesFromDB(0, true, 10, listOf(6, 12)).isEmpty())
    }
}
