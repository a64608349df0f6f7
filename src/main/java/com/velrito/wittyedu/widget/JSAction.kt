/*
 * Holds one requested action; action takes a JSActionType code, defaulting to INVALID.
 */
package com.velrito.wittyedu.widget

import com.google.gson.JsonElement

data class JSAction(
    var sender: String = "",
    var action: Int = JSActionType.INVALID,
    var link: String?,
    var linkPar: JsonElement?,
    var content: String?,
    var callback: String?,
)
