package com.velrito.wittyedu.net.http.response

/**
 * A new app version: where to get it and what to say about it.
 */
class UpdateNotice {
    var link: String? = null
    var content: String? = null
}
