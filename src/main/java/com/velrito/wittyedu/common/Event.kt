/*
 * Defines the action names and the Event carrier that modules post on EventBus; subscribers switch
 * on action and read whichever payload slots that action fills.
 */
package com.velrito.wittyedu.common

const val EVENT_APPLICATION_ACTIVE = "event_application_active"
const val EVENT_APPLICATION_PASSIVE = "event_application_passive"
const val SESSION_QUIT = "session_quit"
const val SESSION_MESSAGE_CHANGED = "session_message_changed"

//---------------------------------------------消息模块事件---------------------------------------
const val MESSAGE_LIST_DELETE = "MESSAGE_LIST_DELETE"                           //消息列表删除消息
const val MESSAGE_LIST_ADD = "MESSAGE_LIST_ADD"                                 //消息列表添加消息
const val MESSAGE_UPDATE = "MESSAGE_UPDATE"                                     //消息更新事件
const val MESSAGE_BURN = "MESSAGE_BURN"                                         //消息阅后即焚事件
const val MESSAGE_STATUS_CHANGED = "MESSAGE_STATUS_CHANGED"                     //消息状态(发送成功/阅读状态变更)
const val MESSAGE_EXCHANGE = "MESSAGE_EXCHANGE"                                 //交换消息数据
const val MESSAGE_UPLOAD_PROGRESS_CHANGED = "MESSAGE_UPLOAD_PROGRESS_CHANGED"   //所有消息列表上传进度改变
/**
 * The payload slots are untyped and default to null, so receivers must cast them; the
 * invalid-device event, for example, carries an Int reason in obj1. As a data class, two events
 * are equal when the action and all four slots match.
 */
data class Event(
    val action: String,
    val obj1: Any? = null,
    val obj2: Any? = null,
    val obj3: Any? = null,
    val obj4: Any? = null
)
