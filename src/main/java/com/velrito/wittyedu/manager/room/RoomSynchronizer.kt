/*
 * The gateway session is made lazily. The first read of janus creates it, attaches this handler
 * and sends the join, and handleReset sends the join again. Incoming events are filtered to
 * text-room messages, parsed as RoomSyncPackage, and only a record-complete message reaches
 * EventBus. deinit tears the session down only if it was ever made.
 */
package com.velrito.wittyedu.manager.room

import com.velrito.wittyedu.common.Event
import com.velrito.wittyedu.common.ext.fromJson
import com.velrito.wittyedu.common.ext.toJson
import com.velrito.wittyedu.manager.janus.Janus
import com.velrito.wittyedu.manager.janus.JanusHandler
import com.velrito.wittyedu.manager.janus.JanusPlugin
import com.velrito.wittyedu.manager.janus.janusId
import com.velrito.wittyedu.manager.janus.network.JanusResponse
import com.velrito.wittyedu.model.course.LessonModel
import com.velrito.wittyedu.net.ServerSetting
import java.util.concurrent.Semaphore
import org.greenrobot.eventbus.EventBus

/**
 * Carries the class room's sync messages through the gateway's text room of the same number as the video room:
 * joins it as userId, sends every action to targets() and posts event_room_sync_record_complete when the
 * student's app reports a recording uploaded (type 4, action 4). The session opens with the first action.
 */
class RoomSynchronizer(private val userId: String, appointment: LessonModel.Appointment) : JanusHandler {
    private companion object {
        const val TYPE_RECORD = 4
        const val ACTION_RECORD_COMPLETE = 4
    }

    var targets: () -> List<String> = { listOf() }

    @Volatile
    override var handleId: String? = null
    override val plugin = JanusPlugin.TEXT_ROOM
    /**
     * The semaphore starts with no permits, so an acquire waits until a release.
     */
    override var handleLocker = Semaphore(0)

    /**
     * The room is 0 when the appointment's room has no janusId.
     */
    private val room = appointment.room.janusId ?: 0
    private val session = lazy {
        Janus(ServerSetting.janusUrl).also {
            it.attach(this)
            join(it)
        }
    }
    private val janus by session

    fun sendAction(type: Int, action: Int, value: String? = null, desc: RoomSyncPackage.Desc? = null) {
        // janus is read before the target check, so the first call opens the session and joins
        // even when there is no one to send to.
        val gateway = janus
        val tos = targets()
        if (tos.isEmpty()) return
        val text = RoomSyncPackage(type, action, value, desc, userId).toJson()
        gateway.send(this, mapOf("request" to "message", "room" to room, "tos" to tos, "text" to text))
    }

    fun deinit() {
        // Checking isInitialized keeps deinit from creating a session just to close it.
        if (session.isInitialized()) janus.deinit()
    }

    private fun join(janus: Janus) {
        janus.send(this, mapOf("request" to "join", "room" to room, "username" to userId))
    }

    override fun handleEvent(response: JanusResponse) {
        val data = response.plugindata?.data ?: return
        // Only message events go on; join replies and other events are dropped, as is text that
        // does not parse.
        if (data.get("textroom")?.asString != "message") return
        val sync = (data.get("text")?.asString ?: return).fromJson(RoomSyncPackage::class.java) ?: return
        if (sync.type == TYPE_RECORD && sync.action == ACTION_RECORD_COMPLETE) {
            EventBus.getDefault().post(Event("event_room_sync_record_complete"))
        }
    }

    override fun handleReset() {
        // Reading janus here also opens the session if none exists yet.
        join(janus)
    }
}
