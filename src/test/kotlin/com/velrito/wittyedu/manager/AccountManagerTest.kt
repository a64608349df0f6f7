/*
 * Robolectric tests of AccountManager against the in-process ApiServer that ServerTest starts
 * before each test. Each test calls the manager's callback API and pumps the main looper with
 * await until the callback has fired. It then checks the live manager and a second AccountManager
 * built on the same application, which acts as a restart. The tests cover sign-in, registering a
 * new phone, logout, avatar and timetable changes followed by a server refresh, and a refused
 * login code.
 */
package com.velrito.wittyedu.manager

import com.velrito.wittyedu.WittyEduApplication
import com.velrito.wittyedu.manager.account.AccountManager
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.account.displayName
import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.manager.account.setTimetable
import com.velrito.wittyedu.manager.account.updateAvatar
import com.velrito.wittyedu.manager.account.updateMyInfo
import com.velrito.wittyedu.model.account.AccountInfo
import com.velrito.wittyedu.model.account.Timetable
import com.velrito.wittyedu.net.http.HttpResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AccountManagerTest : ServerTest() {

    /**
     * A new manager on the same application, holding only what it loads when it is built, as after
     * an app restart.
     */
    private fun restarted() = AccountManager(RuntimeEnvironment.getApplication() as WittyEduApplication)

    @Test
    fun aSignedInTeacherIsFoundAgainAfterARestart() {
        // signIn logs in the default phone with the code the server last sent it, and checks that
        // login reported status 1.
        val account = signIn()
        assertEquals("teacher-1", account.id)
        assertTrue(accountManager.hasAuth)
        assertEquals("王老师", accountManager.displayName)

        val again = restarted()
        assertEquals("teacher-1", again.currentAccount?.id)
        assertEquals(account.token, again.currentAccount?.token)
        // The teacher record read back after the restart keeps the verify nickname as well as the
        // account and token.
        assertEquals("王", again.teacherInfo?.verify?.nickname)
    }

    @Test
    fun aNewPhoneIsRegisteredAfterItsCodeIsChecked() {
        // For a phone the server has no account for, login reports 0 and leaves hasAccount false
        // until register runs.
        assertEquals(0, login("13800000077"))
        assertFalse(accountManager.hasAccount)

        var success: Boolean? = null
        // Registers with an empty AccountInfo. Only the success flag from the callback is checked.
        accountManager.register(scope, "13800000077", AccountInfo()) { ok, _ -> success = ok }
        await { success != null }

        assertTrue(success!!)
        assertEquals("13800000077", accountManager.currentAccount?.phone)
        // The new account's phone must survive the restart as well as appear on the live manager.
        assertEquals("13800000077", restarted().currentAccount?.phone)
    }

    @Test
    fun logoutForgetsTheAccountAndItsManagers() {
        signIn()
        var success: Boolean? = null
        accountManager.logout(scope) { ok, _ -> success = ok }
        await { success != null }

        assertTrue(success!!)
        assertFalse(accountManager.hasAccount)
        assertNull(restarted().currentAccount)
        // Once signed out, reading momentManager throws, so runCatching reports a failure.
        assertTrue(runCatching { momentManager }.isFailure)
    }

    @Test
    fun avatarAndTimetableChangesAreKeptAndReachTheServer() {
        signIn()
        var avatarDone: Boolean? = null
        accountManager.updateAvatar(scope, "http://127.0.0.1/new.png") { ok, _ -> avatarDone = ok }
        await { avatarDone != null }
        // One element for day 2 holding piece 9, with auto-repeat on and clock 1. The restarted
        // manager must return exactly that piece list.
        val timetable = Timetable().apply { autoRepeat = true; clock = 1; element.add(Timetable.Element().apply { day = 2; piece.add(9) }) }
        var timetableDone: Boolean? = null
        accountManager.setTimetable(scope, timetable) { ok, _ -> timetableDone = ok }
        await { timetableDone != null }

        assertTrue(avatarDone!! && timetableDone!!)
        // Both changes must be visible to a restarted manager, not just kept in memory.
        val stored = restarted().teacherInfo!!
        assertEquals("http://127.0.0.1/new.png", stored.verify.avatar)
        assertEquals(listOf(9), stored.timetable.element.single().piece)

        // what the server now holds comes back on the next refresh
        var refreshed: HttpResult? = null
        // updateMyInfo fetches the teacher record from the server again. The avatar and the day-2
        // element coming back show that the server kept both changes.
        accountManager.updateMyInfo(scope) { refreshed = it }
        await { refreshed != null }
        assertEquals(HttpResult.SUCCESSFUL, refreshed)
        assertEquals("http://127.0.0.1/new.png", accountManager.teacherInfo?.avatar)
        assertNotNull(accountManager.teacherInfo?.timetable?.element?.firstOrNull { it.day == 2 })
    }

    @Test
    fun aWrongCodeIsRefusedWithTheServersText() {
        var tips: String? = null
        // No code was requested for 000000. The third callback argument carries the server's text,
        // which must be non-empty, and no account may be left behind.
        accountManager.login(scope, "13800000001", "000000", null) { _, _, t -> tips = t }
        await { tips != null }
        assertTrue(tips!!.isNotEmpty())
        assertFalse(accountManager.hasAccount)
    }
}
