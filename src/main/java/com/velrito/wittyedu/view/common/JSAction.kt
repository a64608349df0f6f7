package com.velrito.wittyedu.view.common

/**
 * action holds a JSActionType code and defaults to INVALID.
 */
data class JSAction(
    var sender: String = "",
    var action: Int = JSActionType.INVALID,
    var link: String?,
    var linkPar: Map<String, Any>?,
    var content: String?,
    var callback: String?,
)
