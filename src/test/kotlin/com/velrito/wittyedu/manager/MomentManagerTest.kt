/*
 * Drives the moment manager against the stub server: liking and unliking, a comment with a reply
 * and a like, input checks, and publishing a video with a cover. Each action's callback fills a
 * local that await polls until it is set. The moment helper fetches afresh every time, so the
 * assertions see the server's state rather than the object that was passed in.
 */
package com.velrito.wittyedu.manager

import com.velrito.wittyedu.manager.account.momentManager
import com.velrito.wittyedu.manager.media.MediaFactory
import com.velrito.wittyedu.model.moment.CommentModel
import com.velrito.wittyedu.model.moment.MomentModel
import com.velrito.wittyedu.model.moment.commentCount
import com.velrito.wittyedu.model.moment.likeCount
import com.velrito.wittyedu.model.moment.liked
import com.velrito.wittyedu.net.http.ApiError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MomentManagerTest : ServerTest() {

    /**
     * Each call is a new getMoment request, so two asserts in a row make two reads.
     */
    private fun moment(id: String): MomentModel {
        var moment: MomentModel? = null
        momentManager.getMoment(scope, id) { _, m -> moment = m }
        await { moment != null }
        return moment!!
    }

    @Test
    fun likeAndUnlikeChangeTheNextRead() {
        signIn()
        var liked: MomentModel? = null
        momentManager.likeMoment(scope, moment("moment-1")) { m, _, _ -> liked = m }
        await { liked != null }
        assertTrue(moment("moment-1").liked)
        assertEquals(1, moment("moment-1").likeCount)

        var unliked: MomentModel? = null
        momentManager.unlikeMoment(scope, moment("moment-1")) { m, _ -> unliked = m }
        await { unliked != null }
        assertFalse(moment("moment-1").liked)
        assertEquals(0, moment("moment-1").likeCount)
    }

    @Test
    fun aCommentAndItsReplyAreCountedAndCanBeLiked() {
        signIn()
        var comment: CommentModel? = null
        // The padding spaces are expected to be trimmed from the stored content, and the sender
        // name to come from the signed-in account.
        momentManager.sendComment(scope, "  讲得真好  ", moment("moment-2")) { _, c, _ -> comment = c }
        await { comment != null }
        assertEquals("讲得真好", comment!!.info.content)
        assertEquals("王老师", comment!!.info.senderName)
        assertEquals(1, moment("moment-2").commentCount)

        var reply: CommentModel? = null
        // Passing the first comment as the parent makes this a reply whose originId is that
        // comment's id.
        momentManager.sendComment(scope, "谢谢", moment("moment-2"), comment) { _, c, _ -> reply = c }
        await { reply != null }
        assertEquals(comment!!.id, reply!!.info.originId)

        var likedComment: MomentModel? = null
        momentManager.likeComment(scope, comment!!) { m, _ -> likedComment = m }
        await { likedComment != null }
        // The check is on the same comment object that was passed to likeComment, so the signed-in
        // id is expected to be added to it in place.
        assertEquals(listOf("teacher-1"), comment!!.likes)
    }

    @Test
    fun anEmptyOrLongCommentIsRefusedBeforeAnyCall() {
        signIn()
        var error: ApiError? = null
        // error is read without await, so both refusals reach the callback before sendComment
        // returns. Blank text is refused after trimming, and 201 characters is one over the 200
        // limit.
        momentManager.sendComment(scope, "   ", moment("moment-1")) { _, _, e -> error = e }
        assertEquals("评论内容不能为空", error?.localizedDescription)
        momentManager.sendComment(scope, "好".repeat(201), moment("moment-1")) { _, _, e -> error = e }
        assertEquals("评论内容不能超过200个字符", error?.localizedDescription)
    }

    @Test
    fun aPublishedMomentCarriesItsUploadedVideoAndCover() {
        signIn()
        val dir = RuntimeEnvironment.getApplication().cacheDir
        val video = File(dir, "clip.mp4").apply { writeBytes(ByteArray(1500 * 1024) { it.toByte() }) }
        val cover = File(dir, "cover.png").apply { writeBytes(ByteArray(300) { 7 }) }

        var sent: MomentModel? = null
        var failed: ApiError? = null
        momentManager.sendMoment(scope, MediaFactory.createForVideo(video.path), MediaFactory.createForImage(cover.path), "第一条") { m, e ->
            sent = m
            failed = e
        }
        await { sent != null || failed != null }

        assertNull(failed)
        val media = moment(sent!!.id).contents!!.single()
        // A video sent with a cover is expected to come back as a single item of type 3 that holds
        // both.
        assertEquals(3, media.type)
        assertNotNull(media.video)
        assertNotNull(media.image)
        assertEquals("第一条", moment(sent!!.id).text)
    }
}
