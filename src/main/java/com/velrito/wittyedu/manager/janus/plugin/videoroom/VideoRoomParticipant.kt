package com.velrito.wittyedu.manager.janus.plugin.videoroom

/**
 * Someone in the video room: joinId is the Janus feed id, userId the account id it joined with (its display).
 */
class VideoRoomParticipant(val joinId: String, val userId: String)
