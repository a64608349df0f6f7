/*
 * Checks how ApiHelper reports three outcomes: an error reply, no reply at all, and success. The
 * call helper turns a callback request into its ApiResult by waiting until the callback fires.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.manager.ServerTest
import com.velrito.wittyedu.net.http.response.BlankModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubserver.ApiServer

/** 1003 and 1004 reach their callers in MeTest (update dialog) and StartupTest (back to login). */
@RunWith(RobolectricTestRunner::class)
class ApiHelperTest : ServerTest() {

    private fun <T> call(request: (CompletionAction<T>) -> Unit): ApiResult<T> {
        var result: ApiResult<T>? = null
        request { result = it }
        await { result != null }
        return result!!
    }

    @Test
    fun aFinishedLessonFailsAndAStoppedServerIsNotReached() {
        signIn()
        val over = call<BlankModel> { ApiHelper.INSTANCE.finishLesson(scope, "lesson-3", it) }
        assertSame(ApiError.LESSON_OVER, over.failure)
        assertEquals(HttpResult.FAILED, over.result)
        // An unknown lesson gives code 1001 as an error built from the reply, still marked FAILED.
        val missing = call<BlankModel> { ApiHelper.INSTANCE.finishLesson(scope, "lesson-0", it) }
        assertEquals(1001, missing.failure?.code)
        assertEquals(HttpResult.FAILED, missing.result)

        // Stopping the stub server comes last, since the remaining call must find nothing
        // listening. That case is told apart from an error reply by NOT_REACHED.
        ApiServer.stop()
        val lost = call<BlankModel> { ApiHelper.INSTANCE.finishLesson(scope, "lesson-1", it) }
        assertSame(ApiError.SERVER_ERROR, lost.failure)
        assertEquals(HttpResult.NOT_REACHED, lost.result)
    }

    @Test
    fun theUploadRoutersAbsoluteUrlGoesToTheSetting() {
        val router = call<String> { ApiHelper.INSTANCE.getUploadUrl(scope, it) }
        assertEquals(HttpResult.SUCCESSFUL, router.result)
        // The expected URL appends "upload" straight to the property, so the property is taken to
        // end with '/'.
        assertEquals(System.getProperty("wittyedu.api") + "upload", router.success)
    }
}
