/*
 * Stores a notice as flat, storable fields, with extra and flow kept as JSON strings, and turns it
 * into a NoticeModel. toModel parses those strings back into a JSON tree and an integer list. It
 * wraps the copy in dbIO so that loading isRead does not fire readChanged.
 */
package com.velrito.wittyedu.model.notice

import com.google.gson.reflect.TypeToken
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJsonTree

data class Notice(
    var dbId: Long = 0,           // 本地数据库 ID
    var id: String,               // 通知 ID
    var createdTime: Long,        // 通知发出的时间
    var type: Int,                // 通知类型
    var sender: String,           // 发送者
    var target: String,           // 通知接受者
    var title: String?,           // 标题
    var content: String,          // 内容
    var outTitle: String?,        // 外部标题
    var outContent: String?,      // 外部内容
    var extra: String?,           // json 对象的字符串形式
    var url: String?,             // 链接
    var sound: String,            // 铃声为默认还是无
    var flow: String,             // 通知的流向，json 数组的字符串形式
    var isRead: Boolean           // 该通知是否已经被阅读
) {
    fun toModel(): NoticeModel {
        return NoticeModel().also {
            // Set before isRead is assigned so the observer skips readChanged, then cleared below
            // so later changes report again.
            it.dbIO = true
            it.dbId = dbId
            it.id = id
            it.createdTime = createdTime
            it.type = type
            it.sender = sender
            it.target = target
            it.title = title
            it.content = content
            it.outTitle = outTitle
            it.outContent = outContent
            // Round-trips extra through a string-keyed map into a JsonElement; a null result
            // leaves extra null.
            it.extra = extra?.let {
                it.fromJson<HashMap<String, Any?>>(object : TypeToken<HashMap<String, Any?>>() {})
                    ?.toJsonTree()
            }
            it.url = url
            it.sound = sound
            // A flow string that does not parse becomes an empty list, never null.
            it.flow = flow.fromJson(object : TypeToken<ArrayList<Int>>() {}) ?: arrayListOf()
            it.isRead = isRead
            it.dbIO = false
        }
    }
}
