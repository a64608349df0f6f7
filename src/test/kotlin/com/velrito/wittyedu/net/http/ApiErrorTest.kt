/*
 * Checks how server codes become errors. Code 1000 gives none, and 1003, 1004 and 1018 give the
 * shared instances (assertSame checks identity). Any other code builds a new error that keeps its
 * code and message. AuthResult.getError gives no message on success and a text for each of the two
 * failures tested.
 */
package com.velrito.wittyedu.net.http

import com.velrito.wittyedu.manager.account.AuthResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ApiErrorTest {

    @Test
    fun serverCodesMapToTheSharedErrorsAndSuccessToNone() {
        assertNull(ApiError.createError(1000, "ok"))
        assertSame(ApiError.TOKEN_INVALID, ApiError.createError(1004, ""))
        assertSame(ApiError.VERSION_INVALID, ApiError.createError(1003, ""))
        assertSame(ApiError.LESSON_OVER, ApiError.createError(1018, ""))
        val other = ApiError.createError(1234, "课程不存在")!!
        assertEquals(1234, other.code)
        assertEquals("课程不存在", other.localizedDescription)
    }

    @Test
    fun onlyFailedLoginsHaveAMessage() {
        assertNull(AuthResult.getError(AuthResult.SUCCESS))
        assertEquals("账户已过期，请重新登录", AuthResult.getError(AuthResult.TOKEN_INVALID))
        assertEquals("你的账号已在其他设备登录", AuthResult.getError(AuthResult.OTHER_LOGIN))
    }
}
