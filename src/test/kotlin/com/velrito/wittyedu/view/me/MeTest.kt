/*
 * Covers the me tab and the settings, avatar, feedback and phone screens under Robolectric, with
 * the stub ApiServer as both source and sink of data. account() finds an account in ApiServer.data
 * by id, so tests can change what the server answers and read back what the app sent. pick()
 * writes the first account's avatar image to a file and passes it to PictureSelectionConfig's
 * static listener as if the picker had returned it. That image is downloaded once into png, and
 * the same bytes are compared with files the server later serves.
 */
package com.velrito.wittyedu.view.me

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.luck.picture.lib.config.PictureSelectionConfig
import com.luck.picture.lib.entity.LocalMedia
import com.velrito.wittyedu.R
import com.velrito.wittyedu.common.ext.getTempDir
import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.manager.account.accountManager
import com.velrito.wittyedu.manager.media.MediaUploader
import com.velrito.wittyedu.model.AppBoxStore
import com.velrito.wittyedu.model.media.Upload
import com.velrito.wittyedu.view.dialog.UpdateVersionDialog
import com.velrito.wittyedu.view.login.LoginActivity
import com.velrito.wittyedu.view.moment.TeacherMomentActivity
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
import java.net.URL
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class MeTest : ServerTest() {

    /**
     * Fetched from the first account's avatar URL on first use; it is both the image picked and
     * the expected content of uploads.
     */
    private val png by lazy { URL(ApiServer.data.getAsJsonArray("accounts")[0].asJsonObject["info"].asJsonObject["avatar"].asString).readBytes() }

    /**
     * first throws when no account has that _id.
     */
    private fun account(id: String): JsonObject =
        ApiServer.data.getAsJsonArray("accounts").map { it.asJsonObject }.first { it.get("_id").asString == id }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    /**
     * Null until any toast has been shown.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()

    /** A picked image as PictureSelector hands it to the callback the screen registered. */
    private fun pick(set: LocalMedia.(String) -> Unit) {
        // Each pick writes the file anew; set lets the caller fill the field the screen reads,
        // cutPath or realPath.
        val file = File(RuntimeEnvironment.getApplication().filesDir, "picked.png").apply { writeBytes(png) }
        PictureSelectionConfig.listener.onResult(mutableListOf(LocalMedia().apply { path = file.path; set(file.path) }))
    }

    /**
     * Downloads whatever the URL points at, to compare served files with png.
     */
    private fun String.bytes() = URL(this).readBytes()

    @Test
    fun theFiguresComeFromTheServerAndFollowItOnPullAndReTap() {
        signIn()
        val (activity, me) = openTab<MeFragment>(3)
        val root = me.requireView()
        await { text(root, R.id.tv_total_revenue) == "195.00" }
        assertEquals("1", text(root, R.id.tv_course_count))
        assertEquals("4.8", text(root, R.id.tv_comment_integral))
        assertEquals("王老师", text(root, R.id.tv_name))
        assertEquals("用故事教孩子说话", text(root, R.id.tv_desc))
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_master_tag).visibility)

        val income = account("teacher-1").getAsJsonObject("walletInfo").getAsJsonObject("income")
        // Between the two edits below, wait grows by 1000 and the total by 10.00, from 205.00 to
        // 215.00, so the total counts wait in hundredths.
        income.addProperty("wait", 5500)
        // The listener is taken from SwipeRefreshLayout's private mListener by reflection and
        // called directly, as a pull would, without a touch gesture.
        val refresh = root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { text(root, R.id.tv_total_revenue) == "205.00" }

        income.addProperty("wait", 6500)
        // Re-tapping the me tab in the navigation bar loads the figures again.
        activity.findViewById<android.view.ViewGroup>(R.id.nav_bar).getChildAt(3).performClick()
        await { text(root, R.id.tv_total_revenue) == "215.00" }

        val rows = root.findViewById<RecyclerView>(R.id.textButtonList)
        // Rows 3 and 4 of the button list open the moments screen and the phone dialog.
        rows.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(TeacherMomentActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        rows.findViewHolderForAdapterPosition(4)!!.itemView.performClick()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("400-000-0000", dialog.findViewById<TextView>(R.id.tv_message).text.toString())
        // Confirming the dialog starts a dial intent for the number shown.
        dialog.findViewById<View>(R.id.btn_confirm).performClick()
        val dial = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:400-000-0000", dial.dataString)
    }

    @Test
    fun withoutAuthTheFiguresShowDashes() {
        // Removing teacherInfo from the second account before its sign-in makes the me tab show
        // the unauth status.
        account("teacher-2").remove("teacherInfo")
        signIn("13800000002")
        val root = openTab<MeFragment>(3).second.requireView()
        // Waiting for the refresh to end means the dashes are the loaded state, not the blank
        // before the load.
        await { !root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.tv_unauth_status).visibility)
        listOf(R.id.tv_total_revenue, R.id.tv_course_count, R.id.tv_comment_integral).forEach {
            assertEquals("- -", text(root, it))
        }
    }

    @Test
    fun aGalleryPickIsUploadedAndBecomesTheAvatar() {
        val user = signIn()
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = startScreen<AvatarActivity>()
        // The toolbar's right button opens a picker dialog, and item 1 is chosen once its row is
        // bound.
        activity.findViewById<View>(R.id.tb_right).performClick()
        val picker = ShadowDialog.getLatestDialog()
        await { picker.findViewById<RecyclerView>(R.id.item_list).findViewHolderForAdapterPosition(1) != null }
        picker.findViewById<RecyclerView>(R.id.item_list).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // first an upload of this photo cut off earlier, whose block the server no longer has, fails: the avatar stays
        val uploads = AppBoxStore.get().boxFor(Upload::class.java)
        // The record matches the file pick() writes: same user, path, MD5 digest as lowercase hex,
        // length and block size, with its one block listed as done under a uuid the server does
        // not hold.
        uploads.put(Upload(userId = user.id, uuid = "gone", ext = "png", uploadServer = System.getProperty("wittyedu.api") + "upload",
            path = File(RuntimeEnvironment.getApplication().filesDir, "picked.png").absolutePath, blockCount = 1, currentBlock = 1,
            successBlocks = "[\"gone_0\"]",
            digest = MessageDigest.getInstance("MD5").digest(png).joinToString("") { "%02x".format(it) },
            fileLength = png.size.toLong(), blockSize = MediaUploader.BLOCK_SIZE))
        val before = accountManager.teacherInfo?.avatar
        pick { cutPath = it }
        // Any toast ends the failed attempt; the screen stays open and the server's avatar is
        // unchanged.
        await { toast() != null }
        assertFalse(activity.isFinishing)
        assertEquals(before, account("teacher-1").getAsJsonObject("teacherInfo").getAsJsonObject("verifyInfo").get("avatar").asString)
        // With the stale record removed, the same pick uploads from scratch.
        uploads.removeAll()
        pick { cutPath = it }

        await { activity.isFinishing }
        assertEquals("修改成功", toast())
        val avatar = account("teacher-1").getAsJsonObject("teacherInfo").getAsJsonObject("verifyInfo").get("avatar").asString
        // The new avatar is a file URL on the server, the local teacherInfo holds the same URL,
        // and its bytes equal the picked image.
        assertTrue(avatar.contains("/files/"))
        assertEquals(avatar, accountManager.teacherInfo?.avatar)
        assertTrue(png.contentEquals(avatar.bytes()))
    }

    @Test
    fun clearingTheCacheEmptiesTheFolders() {
        signIn()
        val app = RuntimeEnvironment.getApplication()
        // The temp dir, the cache dir and the external cache dir each get a nested file, so
        // clearing must remove folders, not only top-level files.
        val folders = listOf(getTempDir(app), app.cacheDir, app.externalCacheDir!!)
        folders.forEach { File(it, "sub").mkdirs(); File(it, "sub/old.bin").writeBytes(ByteArray(2048)) }
        val activity = startScreen<SettingActivity>()
        // The size text starts with 0 only when nothing is cached, and clearing must bring it
        // there.
        assertFalse(text(activity.window.decorView, R.id.tv_cache_size).startsWith("0"))
        activity.findViewById<View>(R.id.tv_clear).performClick()
        await { toast() == "清除缓存成功" }
        folders.forEach { assertTrue(it.listFiles().isNullOrEmpty()) }
        assertTrue(text(activity.window.decorView, R.id.tv_cache_size).startsWith("0"))
    }

    @Test
    fun anOutdatedAppGetsTheUpdateDialogElseLatest() {
        signIn()
        val activity = startScreen<SettingActivity>()
        activity.findViewById<View>(R.id.tv_version).performClick()
        // At first the server reports no newer version, so the check ends in a toast.
        await { toast() == "已经是最新版本了" }

        // Setting the server's latest version to 1.0.1 makes the same click show
        // UpdateVersionDialog.
        ApiServer.data.getAsJsonObject("version").addProperty("latest", "1.0.1")
        activity.findViewById<View>(R.id.tv_version).performClick()
        await { ShadowDialog.getLatestDialog() is UpdateVersionDialog }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun logOutAfterConfirmLeavesNoAccountAndShowsLogin() {
        signIn()
        val activity = startScreen<SettingActivity>()
        // Logout needs the confirm in its dialog; after it, the account is gone and LoginActivity
        // is started.
        activity.findViewById<View>(R.id.tv_logout).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.btn_confirm).performClick()
        await { activity.isFinishing }
        assertFalse(accountManager.hasAccount)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun emptyFeedbackIsRefusedAndSentFeedbackReachesTheServer() {
        signIn()
        val activity = startScreen<FeedbackActivity>()
        activity.findViewById<View>(R.id.btn_submit).performClick()
        // An empty submit is refused at once, without waiting for the server.
        assertEquals("请输入反馈内容", toast())

        activity.findViewById<EditText>(R.id.et_content).setText("上课时声音有回声")
        activity.findViewById<EditText>(R.id.et_contact).setText("13800000001")
        // The image cell at 0 opens the picker, and pick() hands the image back through realPath.
        activity.findViewById<RecyclerView>(R.id.image_list).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        pick { realPath = it }
        activity.findViewById<View>(R.id.btn_submit).performClick()
        await { activity.isFinishing }

        // The server keeps exactly one feedback for the account, with the typed text and one image
        // URL whose bytes equal png.
        val sent = ApiServer.kept("feedback/teacher-1").single().asJsonObject
        assertEquals("上课时声音有回声", sent.get("content").asString)
        assertEquals("13800000001", sent.get("contact").asString)
        assertTrue(png.contentEquals(sent.getAsJsonArray("images").single().asString.bytes()))
    }

    @Test
    fun aBadPhoneIsRefusedAndTheCodesChangeThePhone() {
        signIn()
        val activity = startScreen<ChangePhoneActivity>()
        // A 7-digit number is refused before any code is requested for it.
        activity.findViewById<EditText>(R.id.et_new_phone).setText("1380000")
        activity.findViewById<View>(R.id.btn_send_new).performClick()
        assertEquals("号码格式有误", toast())
        assertEquals(null, ApiServer.lastCode("1380000"))

        // Codes go to both the old and the new number, and the server's last code for each is
        // typed back.
        activity.findViewById<View>(R.id.btn_send_old).performClick()
        await { ApiServer.lastCode("13800000001") != null }
        activity.findViewById<EditText>(R.id.et_new_phone).setText("13800000099")
        activity.findViewById<View>(R.id.btn_send_new).performClick()
        await { ApiServer.lastCode("13800000099") != null }
        activity.findViewById<EditText>(R.id.et_old_code).setText(ApiServer.lastCode("13800000001"))
        activity.findViewById<EditText>(R.id.et_new_code).setText(ApiServer.lastCode("13800000099"))
        activity.findViewById<View>(R.id.btn_ok).performClick()

        // On success the screen shows the new number and the server's account user holds it.
        await { text(activity.window.decorView, R.id.tv_old_phone).endsWith("13800000099") }
        assertEquals("13800000099", account("teacher-1").get("user").asString)
    }

    @Test
    fun aViewMadeAgainStillFollowsTheReTap() {
        signIn()
        val (activity, me) = openTab<MeFragment>(3)
        val tab = activity.findViewById<ViewGroup>(R.id.nav_bar).getChildAt(3)
        await { text(me.requireView(), R.id.tv_total_revenue) == "195.00" }
        // a re-tap asks again and the view goes before the answer comes (a crash on a phone); then it is made again
        var crash: Throwable? = null
        // Uncaught exceptions on this thread land in crash instead of failing the run, for as long
        // as the handler is set.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crash = e }
        tab.performClick()
        // Detaching right after the re-tap destroys the view while its request is still out.
        me.parentFragmentManager.beginTransaction().detach(me).commitNow()
        // Forty rounds of idle with 10 ms sleeps, about 400 ms, give the answer time to arrive and
        // run on the main looper.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        Thread.currentThread().uncaughtExceptionHandler = null
        // No exception may have been thrown while the view was gone.
        assertNull(crash)
        // Attaching again makes a new view, and a later re-tap must update it: a wait of 5500
        // gives 205.00.
        me.parentFragmentManager.beginTransaction().attach(me).commitNow()
        val root = me.requireView()
        await { !root.findViewById<SwipeRefreshLayout>(R.id.refresh_layout).isRefreshing }
        account("teacher-1").getAsJsonObject("walletInfo").getAsJsonObject("income").addProperty("wait", 5500)
        tab.performClick()
        await { text(root, R.id.tv_total_revenue) == "205.00" }
    }
}
