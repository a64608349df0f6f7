/*
 * Robolectric tests of the device check screen and of the camera's recording rules. Permissions
 * come from the shadow application, the media player gets a fixed duration, and the microphone
 * gets a fake source of constant samples. Each step idles the main looper so that navigation and
 * posted work run, then reads the NavHostFragment's current fragment. The await helper polls
 * instead, for states that take more than one idle to reach.
 */
package com.velrito.wittyedu.view.test

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.velrito.wittyedu.R
import com.velrito.wittyedu.view.common.CameraActivity
import com.velrito.wittyedu.view.common.PublishMomentActivity
import com.velrito.wittyedu.view.dialog.Beauty2Picker
import com.velrito.wittyedu.view.test.fragment.AudioTestFragment
import com.velrito.wittyedu.view.test.fragment.BeautyTestFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeviceTestActivityTest {

    /**
     * Getters, so each use reads the application and main looper of the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Idles the main looper and then sleeps 5 ms, repeating until done holds; fails with "timed
     * out" after 20 s of wall time.
     */
    private fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            looper.idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * Drops the fake microphone source so one test's voice level does not carry into the next.
     */
    @After
    fun clearSource() = ShadowAudioRecord.clearSource()

    /** Starts the device test with every permission, a 3 s test tone and a voice of [level] at the microphone. */
    private fun startWithVoice(level: Short): DeviceTestActivity {
        grant()
        // Every data source gets this info, with a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(3000, 0) }
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Fills each requested sample with level and reports all of them read, so every
                // read returns a full buffer at one steady amplitude.
                a.fill(level, offset, offset + size)
                return size
            }
        })
        return Robolectric.buildActivity(DeviceTestActivity::class.java).setup().get()
    }

    @Test
    fun theFourStepsInOrderEndWithResultOkAndTheBeautyLevelsReachTheRecorder() {
        val activity = startWithVoice(8000) // a loud voice
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_device_test) as NavHostFragment
        // Idling first lets the previous click's navigation land, so the id is looked up on the
        // screen shown now.
        fun step(id: Int): View {
            looper.idle()
            return host.childFragmentManager.primaryNavigationFragment!!.requireView().findViewById(id)
        }

        step(R.id.btn_nice).performClick() // face seen
        assertNotEquals("播放失败", ShadowToast.getTextOfLatestToast())
        step(R.id.btn_i_can).performClick() // sound heard
        val hold = step(R.id.btn_nice) as TextView
        // A press with no matching release keeps the button held; the wait ends when its text
        // changes, and then a click moves on.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        await { hold.text == "下一步" }
        hold.performClick()

        step(R.id.btn_beauty).performClick()
        val beauty = host.childFragmentManager.primaryNavigationFragment as BeautyTestFragment
        val picker = ShadowDialog.getLatestDialog() as Beauty2Picker
        val tabs = picker.findViewById<RecyclerView>(R.id.rv_beauty)!!
        val seekBar = picker.findViewById<SeekBar>(R.id.seek_bar)!!
        // Tab index 0..3 gets 20, 40, 60 and 80; each round selects a tab and then reports that
        // progress as coming from the user.
        listOf(20, 40, 60, 80).forEachIndexed { tab, value ->
            tabs.measure(0, 0)
            // A manual layout 2000 px wide gives the list view holders to click, since
            // findViewHolderForAdapterPosition finds only laid-out items.
            tabs.layout(0, 0, 2000, tabs.measuredHeight)
            tabs.findViewHolderForAdapterPosition(tab)!!.itemView.performClick()
            shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, value, true)
        }
        with(beauty.videoCapture.filter) {
            // Each progress reaches the filter as a hundredth, so 20 gives 0.2f; the order is
            // buffering, whitening, face lift, eye enlarge, matching tabs 0 to 3.
            assertEquals(listOf(0.2f, 0.4f, 0.6f, 0.8f), listOf(bufferingLevel, whiteningLevel, faceLiftLevel, eyeEnlargeLevel))
        }

        step(R.id.btn_go).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTapShorterThanTheRecorderStartEndsTheRecording() {
        val activity = startWithVoice(100) // a quiet voice, under the pass mark
        val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_device_test) as NavHostFragment
        val screen = { looper.idle(); host.childFragmentManager.primaryNavigationFragment!! }
        screen().requireView().findViewById<View>(R.id.btn_nice).performClick()
        screen().requireView().findViewById<View>(R.id.btn_i_can).performClick()
        val audio = screen() as AudioTestFragment
        val hold = audio.requireView().findViewById<View>(R.id.btn_nice)
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        // Down and up at once, before the recording has started.
        hold.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        // the loop ends and lets the microphone go
        await { audio.audioRecord == null }
    }

    @Test
    fun aRefusedPermissionClosesTheTest() {
        val activity = Robolectric.buildActivity(DeviceTestActivity::class.java).setup().get()
        // Without grant the screen asks for permissions at setup, and every one of them is
        // answered denied.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecordingOfAtLeastTheShortestTimeGoesOnToPublishWithItsCover() {
        grant()
        CameraActivity.launchForPublishMoment(Robolectric.buildActivity(Activity::class.java).setup().get())
        // Built from the intent that the launch above started, as the system would build it.
        val camera = Robolectric.buildActivity(CameraActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        looper.idle()
        val record = camera.findViewById<View>(R.id.btn_record)
        record.performClick()
        // One second on the looper clock, under the three-second minimum, so the tap is refused
        // with a toast and the screen stays open.
        looper.idleFor(Duration.ofSeconds(1))
        record.performClick()
        assertEquals("录制时长不能少于3秒", ShadowToast.getTextOfLatestToast())
        assertFalse(camera.isFinishing)

        // Three more seconds pass before the stopping tap, and this time the publish screen starts
        // with a non-empty video file and cover file.
        looper.idleFor(Duration.ofSeconds(3))
        record.performClick()
        looper.idle()
        val publish = shadowOf(app).nextStartedActivity
        assertEquals(PublishMomentActivity::class.java.name, publish.component!!.className)
        assertTrue(File(publish.getStringExtra("extra_video_path")!!).length() > 0)
        assertTrue(File(publish.getStringExtra("extra_cover_path")!!).length() > 0)
        assertTrue(camera.isFinishing)
    }
}
