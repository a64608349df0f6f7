package com.velrito.wittyedu.view.room

import android.app.Activity
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.velrito.wittyedu.R
import com.velrito.wittyedu.manager.ServerTest
import org.junit.After
import org.junit.Before
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubjanus.JanusPeer
import stubjanus.JanusServer

/**
 * The API and Janus stand-ins started in-process, the app pointed at both; peers play the other side of a room.
 */
abstract class RoomTest : ServerTest() {

    protected var janusPort = 0
    protected val janusUrl get() = "ws://127.0.0.1:$janusPort/"
    private val peers = ArrayList<JanusPeer>()
    private val activities = ArrayList<ActivityController<out Activity>>()

    @Before
    fun startJanus() {
        janusPort = JanusServer.start()
        System.setProperty("wittyedu.janus", janusUrl)
    }

    @After
    fun stopJanus() {
        activities.forEach { runCatching { if (!it.get().isDestroyed) it.pause().stop().destroy() } }
        peers.forEach { runCatching { it.close() } }
        JanusServer.stop()
    }

    protected fun <T : Activity> track(controller: ActivityController<T>): ActivityController<T> =
            controller.also { activities += it }

    protected fun peer(): JanusPeer = JanusPeer(janusUrl).also { peers += it }

    protected fun json(vararg fields: Pair<String, Any>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                is Number -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }

    /**
     * Joins [room] as a publisher that doesn't publish (one who only watches); returns the handle.
     */
    protected fun JanusPeer.watch(room: Long, id: Long, display: String): Long {
        val handle = attach(JanusServer.VIDEOROOM)
        message(handle, json("request" to "join", "ptype" to "publisher", "room" to room, "id" to id, "display" to display))
        return handle
    }

    /**
     * The next sync message from the teacher that [accept] takes, as its JSON (type, action, value, desc, sender).
     */
    protected fun JanusPeer.sync(accept: (JsonObject) -> Boolean): JsonObject? {
        var found: JsonObject? = null
        await(10_000) { message ->
            val data = message.getAsJsonObject("plugindata")?.getAsJsonObject("data")
            if (data?.get("textroom")?.asString != "message") return@await false
            val sync = JsonParser.parseString(data.get("text").asString).asJsonObject
            accept(sync).also { if (it) found = sync }
        }
        return found
    }

    protected fun JanusPeer.sync(type: Int, action: Int) =
            sync { it.get("type").asInt == type && it.get("action").asInt == action }

    protected fun JanusPeer.sendSync(handle: Long, room: Long, to: String, type: Int, action: Int) {
        sendText(handle, room, listOf(to), json("type" to type, "action" to action, "sender" to "child-1").toString())
    }

    /**
     * Text of the room's own toast (layout toast, id message).
     */
    protected fun lastRoomToast(): String? =
            ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.message)?.text?.toString()

    /**
     * Confirms the dialog showing now after checking its message.
     */
    protected fun confirmDialog(message: String) {
        val dialog = ShadowDialog.getLatestDialog()
        check(dialog.isShowing) { "no dialog showing" }
        val shown = dialog.findViewById<TextView>(R.id.tv_message).text.toString()
        check(shown == message) { "dialog says \"$shown\", not \"$message\"" }
        dialog.findViewById<TextView>(R.id.btn_confirm).performClick()
    }
}
