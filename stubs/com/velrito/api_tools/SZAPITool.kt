// Stands in for the maker's request-signing module (com.velrito.api_tools.SZAPITool), which can't be had.
// token() hands out the signed-in account's token; packaging() packs the request parameters as they are,
// in plain text: no signing, no cipher.
package com.velrito.api_tools

import com.velrito.wittyedu.manager.account.accountManager

object SZAPITool {

    fun token(): String? = accountManager.currentAccount?.token

    /** parts: parameters, appVersion, osVersion, appId, platform (ApiRequest); only the parameters are packed. */
    fun packaging(timestamp: Long, parts: Array<String>): String = parts.first()
}
