package com.velrito.wittyedu.model.chat

/**
 * 聊天消息, listed in a complaint's chat record (ComplaintModel.messages); the app reads none of its fields.
 */
class MessageModel
