/*
 * Represents an API failure as a Throwable with a numeric code and a user-facing description. It
 * offers shared preset instances and a factory that turns a server code and message into an error,
 * or into null on success.
 */
package com.velrito.wittyedu.net.http

class ApiError(
    val code: Int = DEFAULT_CODE, desc: String = DEFAULT_DESC
) :
    Throwable() {

    /**
     * Kept apart from Throwable's message, which stays null because the superclass is built with
     * no arguments. After construction, only createError can change it.
     */
    var localizedDescription: String = desc
        private set

    companion object {

        private const val DEFAULT_CODE = 999
        private const val DEFAULT_DESC = "未知错误"

        val UNKNOWN = ApiError()

        val ENCODE_ERROR = ApiError(desc = "服务器错误,请稍后重试")
        val FILE_NOT_EXIST = ApiError(desc = "文件不存在")
        val HAVE_NEW_TASK = ApiError(desc = "该文件有新的上传或下载任务")
        val SERVER_ERROR = ApiError(desc = "服务器错误,请稍后重试")
        val RESPONSE_ERROR = ApiError(desc = "服务器错误,请稍后重试")
        val URL_ERROR = ApiError(desc = "服务器地址获取失败")
        val TOKEN_INVALID = ApiError(desc = "账户已过期，请重新登录",code = 1004)
        val VERSION_INVALID = ApiError(desc = "版本过旧，请更新",code = 1003)
        val LESSON_OVER = ApiError(desc = "此课时已结束",code = 1018)


        /**
         * Only the three presets that have their own codes are registered here. The others all
         * share code 999, so a server code of 999 never maps back to them.
         */
        private val DEFAULT_ERRORS = hashMapOf<Int, ApiError?>().apply {
            this[TOKEN_INVALID.code] = TOKEN_INVALID
            this[VERSION_INVALID.code] = VERSION_INVALID
            this[LESSON_OVER.code] = LESSON_OVER
        }

        fun createError(code: Int, desc: String): ApiError? {

            // 1000 means success, so there is no error
            if (code == 1000) return null

            // Only codes 1004, 1003 and 1018 return shared instances; any other code gets a new
            // error carrying that code.
            val error = DEFAULT_ERRORS[code] ?: ApiError(code, desc)

            // An empty desc keeps the preset text. A non-empty desc overwrites a shared preset in
            // place, so the new text stays for every later user of, say, TOKEN_INVALID.
            if (desc.isNotEmpty()) {
                error.localizedDescription = desc
            }
            return error
        }

        fun other(desc: String?): ApiError {
            return ApiError(desc = desc ?: DEFAULT_DESC)
        }
    }
}
