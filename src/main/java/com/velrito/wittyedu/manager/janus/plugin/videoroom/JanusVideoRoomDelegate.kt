/*
 * Declares the callbacks through which a JanusVideoRoom reports participants joining, publishing,
 * leaving, streaming or lagging.
 */
package com.velrito.wittyedu.manager.janus.plugin.videoroom

/**
 * Hears the room's changes, on the main thread.
 */
interface JanusVideoRoomDelegate {
    fun onJoining(room: JanusVideoRoom, participant: VideoRoomParticipant)

    /**
     * The room calls this only with a non-empty publishers list.
     */
    fun onJoined(room: JanusVideoRoom, publishers: List<VideoRoomParticipant>)

    fun onLeave(room: JanusVideoRoom, participant: VideoRoomParticipant)

    fun onStream(room: JanusVideoRoom, publisher: VideoRoomParticipant)

    fun onBadNetwork(room: JanusVideoRoom, participant: VideoRoomParticipant)
}
