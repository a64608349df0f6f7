package com.velrito.wittyedu.manager.janus.plugin.videoroom

import com.google.gson.JsonObject
import com.velrito.wittyedu.common.util.DispatchQueue
import com.velrito.wittyedu.manager.janus.Janus

/**
 * One video room on the gateway. The own publisher's handle is the one joined to the room, so it passes the
 * room's events here; online lists everyone else in the room. Changes and delegate calls run on the main thread.
 */
class JanusVideoRoom(val janus: Janus, delegate: JanusVideoRoomDelegate) {
    var room: Long = 0
    private var delegate: JanusVideoRoomDelegate? = delegate
    private val participants = ArrayList<VideoRoomParticipant>()
    val online: List<VideoRoomParticipant> get() = participants

    /**
     * Given to the own publisher on joining; subscribers send it so the gateway ties them to it.
     */
    @Volatile
    internal var privateId: Long? = null

    fun deinit() {
        delegate = null
        participants.clear()
    }

    /**
     * A "joined" or "event" reply of the video room: publishers that appear, attendees and joining ones that
     * don't publish, and those who unpublish or leave.
     */
    internal fun handleEvent(data: JsonObject) {
        DispatchQueue.main.post {
            data.getAsJsonArray("attendees")?.forEach { joining(participant(it.asJsonObject)) }
            data.getAsJsonObject("joining")?.let { joining(participant(it)) }
            data.getAsJsonArray("publishers")?.map { participant(it.asJsonObject) }?.takeIf { it.isNotEmpty() }?.let { list ->
                list.forEach { add(it) }
                delegate?.onJoined(this, list)
            }
            listOf("unpublished", "leaving").forEach { key -> data.get(key)?.asString?.let { leave(it) } }
        }
    }

    /**
     * The own handle is gone with its socket: everyone is taken off until the room is joined again.
     */
    internal fun reset() {
        DispatchQueue.main.post {
            val gone = participants.toList()
            participants.clear()
            gone.forEach { delegate?.onLeave(this, it) }
        }
    }

    internal fun stream(publisher: VideoRoomParticipant) {
        DispatchQueue.main.post { delegate?.onStream(this, publisher) }
    }

    internal fun badNetwork(participant: VideoRoomParticipant) {
        DispatchQueue.main.post { delegate?.onBadNetwork(this, participant) }
    }

    private fun participant(json: JsonObject) =
            VideoRoomParticipant(json.get("id").asString, json.get("display")?.asString ?: "")

    private fun add(participant: VideoRoomParticipant) {
        if (participants.none { it.joinId == participant.joinId }) participants.add(participant)
    }

    private fun joining(participant: VideoRoomParticipant) {
        add(participant)
        delegate?.onJoining(this, participant)
    }

    private fun leave(joinId: String) {
        participants.firstOrNull { it.joinId == joinId }?.let {
            participants.remove(it)
            delegate?.onLeave(this, it)
        }
    }
}
