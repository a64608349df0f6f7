// A small blocking Janus client for tests, standing in for the other side of a room (the student's app) against
// the Janus stand-in: a session, handles, requests that wait for their reply, and every other message kept in
// order for the test to await.
package stubjanus

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.IOException
import java.net.URI
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.java_websocket.client.WebSocketClient
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ServerHandshake
import org.java_websocket.protocols.IProtocol
import org.java_websocket.protocols.Protocol

class JanusPeer(url: String) : Closeable {
    /**
     * Every message that is not the reply to one of this peer's requests (events, webrtcup, hangup, ...).
     */
    val received = LinkedBlockingQueue<JsonObject>()

    private val replies = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()

    private val client = object : WebSocketClient(URI(url), Draft_6455(listOf(), listOf<IProtocol>(Protocol("janus-protocol")))) {
        override fun onOpen(handshake: ServerHandshake) {}

        override fun onMessage(message: String) {
            val json = JsonParser.parseString(message).asJsonObject
            if (json.str("janus") == "ack") return
            val waiting = json.str("transaction")?.let { replies.remove(it) }
            if (waiting != null) waiting.complete(json) else received.add(json)
        }

        override fun onClose(code: Int, reason: String?, remote: Boolean) {}

        override fun onError(ex: Exception) {}
    }

    val session: Long

    init {
        if (!client.connectBlocking(5, TimeUnit.SECONDS)) throw IOException("no Janus at $url")
        session = call("create").getAsJsonObject("data").get("id").asLong
    }

    /**
     * Sends a Janus request on this session and waits up to 5 s for its reply (acks are skipped).
     */
    fun call(janus: String, vararg fields: Pair<String, Any?>): JsonObject {
        val transaction = UUID.randomUUID().toString()
        val reply = CompletableFuture<JsonObject>()
        replies[transaction] = reply
        val session = if (janus == "create") null else session
        client.send(obj("janus" to janus, "transaction" to transaction, "session_id" to session, *fields).toString())
        return reply.get(5, TimeUnit.SECONDS)
    }

    fun attach(plugin: String): Long = call("attach", "plugin" to plugin).getAsJsonObject("data").get("id").asLong

    /**
     * A plugin message on [handle]; returns the plugin's reply (plugindata.data, with "jsep" added when there is one).
     */
    fun message(handle: Long, body: JsonObject, jsep: JsonObject? = null): JsonObject {
        val reply = call("message", "handle_id" to handle, "body" to body, "jsep" to jsep)
        val data = reply.getAsJsonObject("plugindata")?.getAsJsonObject("data") ?: reply
        reply.get("jsep")?.let { data.add("jsep", it) }
        return data
    }

    /**
     * Joins [room] as the publisher [id] named [display] and publishes audio and video, as an app entering the
     * room does. Returns the handle.
     */
    fun publish(room: Long, id: Long, display: String): Long {
        val handle = attach(JanusServer.VIDEOROOM)
        message(handle, obj("request" to "join", "ptype" to "publisher", "room" to room, "id" to id, "display" to display))
        message(handle, obj("request" to "configure", "audio" to true, "video" to true), obj("type" to "offer", "sdp" to OFFER))
        return handle
    }

    /**
     * Subscribes to [feed] in [room] and starts it; returns the "attached" reply with the offer, or the error.
     */
    fun subscribe(room: Long, feed: Long): JsonObject {
        val handle = attach(JanusServer.VIDEOROOM)
        val attached = message(handle, obj("request" to "join", "ptype" to "subscriber", "room" to room, "feed" to feed))
        val offer = attached.getAsJsonObject("jsep")?.str("sdp") ?: return attached
        message(handle, obj("request" to "start", "room" to room), obj("type" to "answer", "sdp" to turn(offer, "recvonly")))
        return attached
    }

    /**
     * Joins the text room [room] as [username]; returns the handle.
     */
    fun joinText(room: Long, username: String): Long {
        val handle = attach(JanusServer.TEXTROOM)
        message(handle, obj("request" to "join", "room" to room, "username" to username))
        return handle
    }

    fun sendText(handle: Long, room: Long, to: List<String>, text: String): JsonObject = message(handle,
            obj("request" to "message", "room" to room, "text" to text,
                    "tos" to JsonArray().apply { to.forEach { add(it) } }))

    /**
     * Waits for a received message that [predicate] accepts; the ones before it are taken off the queue.
     */
    fun await(timeoutMs: Long = 5000, predicate: (JsonObject) -> Boolean): JsonObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            val next = received.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (predicate(next)) return next
        }
    }

    override fun close() {
        client.closeBlocking()
    }

    private companion object {
        const val OFFER = "v=0\r\no=- 1 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n" +
                "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=sendrecv\r\na=msid:peer audio0\r\n" +
                "m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:1\r\na=sendrecv\r\na=msid:peer video0\r\n"
    }
}
