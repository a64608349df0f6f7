/*
 * Robolectric tests of CourseManager against the ApiServer that ServerTest starts. Each test first
 * signs in as the default phone. State is always read back from the server: teachable() fetches
 * the course list again and lesson() fetches a lesson by id. Each check therefore sees what an
 * update or upload left on the server. The tests cover turning a course off, uploading ware for a
 * lesson, sending a review video for a lesson, and the error when that video file does not exist.
 */
package com.velrito.wittyedu.manager

import com.velrito.wittyedu.manager.account.courseManager
import com.velrito.wittyedu.manager.media.MediaFactory
import com.velrito.wittyedu.manager.media.NetMediaModel
import com.velrito.wittyedu.model.course.WorkModel
import com.velrito.wittyedu.net.http.response.TeachableInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CourseManagerTest : ServerTest() {

    /**
     * await pumps the main looper until getTeachableCourses has called back, so the list is ready
     * when this returns.
     */
    private fun teachable(): List<TeachableInfo> {
        var infos: List<TeachableInfo>? = null
        courseManager.getTeachableCourses(scope) { list, _ -> infos = list }
        await { infos != null }
        return infos!!
    }

    @Test
    fun aClosedCourseIsNoLongerTeachable() {
        signIn()
        // The course is found by name in the server's data and must start out teachable.
        val course = teachable().first { it.name == "少儿口才启蒙" }
        assertTrue(course.teachable)

        var done: Boolean? = null
        courseManager.setTeaching(scope, course, false) { ok, _ -> done = ok }
        await { done != null }

        assertTrue(done!!)
        // A fresh fetch must show the course as no longer teachable.
        assertFalse(teachable().first { it.name == "少儿口才启蒙" }.teachable)
    }

    @Test
    fun savedWareIsUploadedAndKeptOnTheLesson() {
        signIn()
        // The file holds 2048 bytes of value 3, not a real picture. The test checks only the
        // extension and that an image reference came back.
        val image = File(RuntimeEnvironment.getApplication().cacheDir, "board.png").apply { writeBytes(ByteArray(2048) { 3 }) }
        val lesson = lesson("lesson-2")

        var done: Boolean? = null
        var msg: String? = null
        courseManager.uploadWare(scope, lesson, listOf(MediaFactory.createForImage(image.path)), listOf("读一读"), true) { ok, m ->
            done = ok
            msg = m
        }
        await { done != null }

        // msg is the assertion message, so a failure shows the text the manager reported.
        assertTrue(msg, done!!)
        // The lesson is fetched again so that the ware checked is the one the server stored.
        val ware = lesson("lesson-2").wareInfo!!.ware
        assertEquals("png", ware.images.single().ext)
        assertTrue(ware.images.single().image!!.isNotEmpty())
        assertEquals(listOf("读一读"), ware.texts)
    }

    @Test
    fun aReviewOfAFinishedLessonIsPublishedWithItsVideo() {
        signIn()
        val review = File(RuntimeEnvironment.getApplication().cacheDir, "review.mp4").apply { writeBytes(ByteArray(4096) { 5 }) }
        // The student's work is a NetMediaModel of type 3 with a video URL. The review is a
        // separate local video file.
        val studentWork = NetMediaModel().apply { type = 3; video = "http://127.0.0.1/student.mp4" }

        var work: WorkModel? = null
        var done: Boolean? = null
        courseManager.sendWork(scope, studentWork, MediaFactory.createForVideo(review.path), lesson("lesson-3")) { ok, w, _ ->
            done = ok
            work = w
        }
        await { done != null }

        assertTrue(done!!)
        // The returned work must hold two contents and must be the work the server now links to
        // lesson-3.
        assertEquals(2, work!!.contents.size)
        assertEquals(work!!.id, lesson("lesson-3").work?.id)
    }

    @Test
    fun aMissingReviewVideoEndsWithAnError() {
        signIn()
        var done: Boolean? = null
        var msg: String? = null
        // The review path does not exist, so sendWork reports failure with a null work and the
        // message checked below.
        courseManager.sendWork(scope, NetMediaModel(), MediaFactory.createForVideo("/nowhere/review.mp4"), lesson("lesson-3")) { ok, w, m ->
            done = ok
            msg = m
            assertNull(w)
        }
        await { done != null }
        assertFalse(done!!)
        assertEquals("文件不存在", msg)
    }
}
