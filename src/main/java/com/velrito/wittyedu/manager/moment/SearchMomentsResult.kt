/*
 * Passes a moment search result to the main-thread completion as the raw success payload and the
 * failure's localized description, or null when there is no failure.
 */
package com.velrito.wittyedu.manager.moment

import com.velrito.wittyedu.net.http.ApiResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MomentManager.searchMomentsResult(
    result: ApiResult<*>,
    completion: (Any?, String?) -> Unit
) {
    withContext(Dispatchers.Main) {
        completion(
            result.success,
            result.failure?.localizedDescription
        )
    }
}
