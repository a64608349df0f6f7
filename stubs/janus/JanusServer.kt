// Stands in for the Janus WebRTC gateway, a media server that can't be had here: its WebSocket API
// (subprotocol janus-protocol) with sessions, handles, keepalive, transactions and events, and the two plugins the
// app uses. VideoRoom: join as publisher (rooms are made on first join, joining is notified), configure with an
// offer gets an answer and webrtcup and tells the others of the new publisher, join as subscriber gets the
// publisher's offer, start gets webrtcup, leave, unpublished/leaving on leave, detach or a closed socket.
// TextRoom: join, message to the usernames in to/tos (or to everyone), leave; messages arrive as plugin events.
// No media flows: the SDP is relayed with its directions turned. Start in process with JanusServer.start(port),
// or run main [port] (default 8188).
package stubjanus

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.protocols.IProtocol
import org.java_websocket.protocols.Protocol
import org.java_websocket.server.WebSocketServer

object JanusServer {
    const val VIDEOROOM = "janus.plugin.videoroom"
    const val TEXTROOM = "janus.plugin.textroom"

    private var server: Server? = null

    /**
     * Starts a fresh server on 127.0.0.1 (port 0 picks a free one) and returns its port.
     */
    @JvmStatic
    @Synchronized
    fun start(port: Int = 0): Int {
        stop()
        val s = Server(port)
        s.begin()
        server = s
        return s.port
    }

    @JvmStatic
    @Synchronized
    fun stop() {
        server?.end()
        server = null
    }

    /**
     * Sends a slowlink event, as the gateway does when a link loses packets, to every handle carrying the feed
     * [id] in [room]: its publisher's (uplink) and its subscribers' (downlink).
     */
    @JvmStatic
    fun slowLink(room: Long, id: Long) {
        server?.slowLink(room, id)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8188)
        println("Janus stand-in on ws://127.0.0.1:$port/")
    }
}

internal fun obj(vararg fields: Pair<String, Any?>) = JsonObject().apply {
    fields.forEach { (key, value) ->
        when (value) {
            null -> {}
            is JsonElement -> add(key, value)
            is Number -> addProperty(key, value)
            is Boolean -> addProperty(key, value)
            else -> addProperty(key, value.toString())
        }
    }
}

internal fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

internal fun JsonObject.long(key: String): Long? = get(key)?.takeIf { it.isJsonPrimitive }?.asString?.toLongOrNull()

/**
 * The SDP with every media direction set to [direction].
 */
internal fun turn(sdp: String, direction: String) = sdp.lines().filter { it.isNotBlank() }.joinToString("\r\n", postfix = "\r\n") {
    if (it.trim() in setOf("a=sendrecv", "a=sendonly", "a=recvonly", "a=inactive")) "a=$direction" else it
}

private class Session(val id: Long, val conn: WebSocket) {
    val handles = LinkedHashMap<Long, Handle>()
}

private class Handle(val id: Long, val session: Session, val plugin: String) {
    var room: Long? = null
    var feedId: Long? = null
    var display = ""
    var offer: String? = null
    var feed: Long? = null
    var username: String? = null
}

private class Server(port: Int) : WebSocketServer(InetSocketAddress("127.0.0.1", port),
        listOf<Draft>(Draft_6455(listOf(), listOf<IProtocol>(Protocol("janus-protocol"), Protocol(""))))) {

    private val started = CountDownLatch(1)
    private val random = Random()
    private val sessions = HashMap<Long, Session>()
    private val videoRooms = HashMap<Long, LinkedHashMap<Long, Handle>>()
    private val textRooms = HashMap<Long, LinkedHashMap<String, Handle>>()

    // The library's selector can lose a write demand that comes while it finishes writing to the same connection
    // (it sets the connection back to read only), leaving a message queued until the next one; queued output is
    // demanded again every 50 ms.
    private val flusher = Executors.newSingleThreadScheduledExecutor { Thread(it, "janus-flush").apply { isDaemon = true } }

    fun begin() {
        isReuseAddr = true
        start()
        started.await(10, TimeUnit.SECONDS)
        flusher.scheduleWithFixedDelay({
            connections.filter { (it as WebSocketImpl).outQueue.isNotEmpty() }.forEach { runCatching { onWriteDemand(it) } }
        }, 50, 50, TimeUnit.MILLISECONDS)
    }

    fun end() {
        flusher.shutdownNow()
        stop(1000)
    }

    override fun onStart() {
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {}

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) = synchronized(this) {
        sessions.values.filter { it.conn == conn }.forEach { destroy(it) }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        if (conn == null) started.countDown()
    }

    override fun onMessage(conn: WebSocket, message: String) = synchronized(this) {
        val json = try {
            JsonParser.parseString(message).asJsonObject
        } catch (e: Exception) {
            return@synchronized
        }
        handle(conn, json)
    }

    fun slowLink(room: Long, id: Long) = synchronized(this) {
        videoRooms[room]?.get(id)?.let { notify(it, "slowlink", "uplink" to true, "lost" to 10) }
        sessions.values.flatMap { it.handles.values }.filter { it.room == room && it.feed == id }.forEach {
            notify(it, "slowlink", "uplink" to false, "lost" to 10)
        }
    }

    private fun newId() = (random.nextLong() ushr 11).coerceAtLeast(1)

    private fun handle(conn: WebSocket, msg: JsonObject) {
        val janus = msg.str("janus")
        val tx = msg.str("transaction")
        if (janus == "create") {
            val session = Session(newId(), conn)
            sessions[session.id] = session
            conn.send(obj("janus" to "success", "transaction" to tx, "data" to obj("id" to session.id)).toString())
            return
        }
        val session = msg.long("session_id")?.let { sessions[it] }
        if (session == null || session.conn != conn) return error(conn, tx, 458, "No such session")
        val reply = { fields: Array<Pair<String, Any?>> ->
            conn.send(obj("janus" to "success", "session_id" to session.id, "transaction" to tx, *fields).toString())
        }
        when (janus) {
            "keepalive" -> ack(session, tx)
            "attach" -> {
                val plugin = msg.str("plugin")
                if (plugin != JanusServer.VIDEOROOM && plugin != JanusServer.TEXTROOM) return error(conn, tx, 460, "No such plugin")
                val handle = Handle(newId(), session, plugin)
                session.handles[handle.id] = handle
                reply(arrayOf("data" to obj("id" to handle.id)))
            }
            "destroy" -> {
                destroy(session)
                reply(arrayOf())
            }
            "detach", "message", "trickle" -> {
                val handle = msg.long("handle_id")?.let { session.handles[it] } ?: return error(conn, tx, 459, "No such handle")
                when (janus) {
                    "detach" -> {
                        drop(handle)
                        session.handles.remove(handle.id)
                        reply(arrayOf())
                        notify(handle, "detached")
                    }
                    "trickle" -> ack(session, tx)
                    else -> {
                        val body = msg.getAsJsonObject("body") ?: return error(conn, tx, 454, "Missing body")
                        if (handle.plugin == JanusServer.VIDEOROOM) {
                            ack(session, tx)
                            videoRoom(handle, tx, body, msg.get("jsep")?.takeIf { it.isJsonObject }?.asJsonObject)
                        } else {
                            textRoom(handle, tx, body)
                        }
                    }
                }
            }
            else -> error(conn, tx, 453, "Unknown request '$janus'")
        }
    }

    private fun videoRoom(h: Handle, tx: String?, body: JsonObject, jsep: JsonObject?) {
        val room = body.long("room")
        when (body.str("request")) {
            "join" -> if (body.str("ptype") == "publisher") {
                if (h.feedId != null || h.feed != null) return roomError(h, tx, 425, "Already in as a participant on this handle")
                if (room == null) return roomError(h, tx, 426, "No such room")
                val members = videoRooms.getOrPut(room) { LinkedHashMap() }
                val id = body.long("id") ?: newId()
                if (id in members) return roomError(h, tx, 436, "User ID $id already exists")
                val others = members.values.toList()
                h.room = room
                h.feedId = id
                h.display = body.str("display") ?: ""
                members[id] = h
                event(h, tx, obj("videoroom" to "joined", "room" to room, "id" to id, "private_id" to newId(),
                        "publishers" to list(others.filter { it.offer != null }),
                        "attendees" to list(others.filter { it.offer == null })))
                others.forEach { event(it, null, obj("videoroom" to "event", "room" to room, "joining" to participant(h))) }
            } else {
                if (h.feedId != null || h.feed != null) return roomError(h, tx, 425, "Already in as a participant on this handle")
                val publisher = room?.let { videoRooms[it] }?.get(body.long("feed"))
                val offer = publisher?.offer ?: return roomError(h, tx, 428, "No such feed (${body.long("feed")})")
                h.room = room
                h.feed = publisher.feedId
                event(h, tx, obj("videoroom" to "attached", "room" to room, "id" to publisher.feedId, "display" to publisher.display),
                        obj("type" to "offer", "sdp" to turn(offer, "sendonly")))
            }
            "configure" -> {
                val joined = h.room ?: return roomError(h, tx, 424, "Join the room first")
                if (h.feedId == null) return roomError(h, tx, 424, "Join the room first")
                val offer = jsep?.str("sdp")
                if (offer == null) {
                    event(h, tx, obj("videoroom" to "event", "room" to joined, "configured" to "ok"))
                    return
                }
                val first = h.offer == null
                h.offer = offer
                event(h, tx, obj("videoroom" to "event", "room" to joined, "configured" to "ok"),
                        obj("type" to "answer", "sdp" to turn(offer, "recvonly").lines().filterNot { it.startsWith("a=msid") }.joinToString("\r\n")))
                notify(h, "webrtcup")
                if (first) videoRooms[joined]?.values?.filter { it != h }?.forEach {
                    event(it, null, obj("videoroom" to "event", "room" to joined, "publishers" to list(listOf(h))))
                }
            }
            "start" -> {
                if (h.feed == null) return roomError(h, tx, 424, "Subscribe first")
                event(h, tx, obj("videoroom" to "event", "room" to h.room, "started" to "ok"))
                notify(h, "webrtcup")
            }
            "leave" -> {
                val joined = h.room
                when {
                    h.feed != null -> {
                        h.feed = null
                        h.room = null
                        event(h, tx, obj("videoroom" to "event", "room" to joined, "left" to "ok"))
                        notify(h, "hangup", "reason" to "Leaving")
                    }
                    h.feedId != null -> {
                        leaveVideoRoom(h)
                        event(h, tx, obj("videoroom" to "event", "room" to joined, "leaving" to "ok"))
                    }
                    else -> roomError(h, tx, 424, "Not in a room")
                }
            }
            else -> roomError(h, tx, 421, "Unsupported request '${body.str("request")}'")
        }
    }

    private fun textRoom(h: Handle, tx: String?, body: JsonObject) {
        val room = body.long("room")
        when (body.str("request")) {
            "join" -> {
                val name = body.str("username")
                if (room == null || name == null) return textReply(h, tx, obj("textroom" to "error", "error_code" to 412, "error" to "Missing room or username"))
                // Text rooms, like video rooms, are made on the first join of an unknown room
                // number, where the real TextRoom plugin answers such a join with an error.
                val users = textRooms.getOrPut(room) { LinkedHashMap() }
                if (users[name].let { it != null && it != h }) return textReply(h, tx, obj("textroom" to "error", "error_code" to 420, "error" to "Username already taken"))
                leaveTextRoom(h)
                val others = users.values.toList()
                users[name] = h
                h.room = room
                h.username = name
                textReply(h, tx, obj("textroom" to "success", "participants" to JsonArray().apply { others.forEach { add(obj("username" to it.username)) } }))
                others.forEach { event(it, null, obj("textroom" to "join", "room" to room, "username" to name), plugin = JanusServer.TEXTROOM) }
            }
            "message" -> {
                val from = h.username
                val users = room?.let { textRooms[it] }
                if (from == null || users == null || users[from] != h) return textReply(h, tx, obj("textroom" to "error", "error_code" to 411, "error" to "Not in the room"))
                val tos = body.getAsJsonArray("tos")?.map { it.asString } ?: body.str("to")?.let { listOf(it) }
                // The date here is epoch milliseconds as a string, unlike the real TextRoom
                // plugin, which sends a formatted time stamp.
                val data = obj("textroom" to "message", "room" to room, "from" to from, "date" to System.currentTimeMillis().toString(),
                        "text" to body.str("text"), "whisper" to (tos != null))
                (tos?.mapNotNull { users[it] } ?: users.values.filter { it != h }).forEach { event(it, null, data, plugin = JanusServer.TEXTROOM) }
                textReply(h, tx, obj("textroom" to "success"))
            }
            "leave" -> {
                leaveTextRoom(h)
                textReply(h, tx, obj("textroom" to "success"))
            }
            else -> textReply(h, tx, obj("textroom" to "error", "error_code" to 413, "error" to "Unsupported request"))
        }
    }

    private fun leaveVideoRoom(h: Handle) {
        val room = h.room ?: return
        val id = h.feedId ?: return
        val members = videoRooms[room] ?: return
        members.remove(id)
        if (h.offer != null) {
            members.values.forEach { event(it, null, obj("videoroom" to "event", "room" to room, "unpublished" to id)) }
            sessions.values.flatMap { it.handles.values }.filter { it.room == room && it.feed == id }.forEach {
                it.feed = null
                notify(it, "hangup", "reason" to "Publisher gone")
            }
        }
        members.values.forEach { event(it, null, obj("videoroom" to "event", "room" to room, "leaving" to id)) }
        h.room = null
        h.feedId = null
        h.offer = null
    }

    private fun leaveTextRoom(h: Handle) {
        val room = h.room ?: return
        val name = h.username ?: return
        val users = textRooms[room] ?: return
        if (users[name] == h) users.remove(name)
        users.values.forEach { event(it, null, obj("textroom" to "leave", "room" to room, "username" to name), plugin = JanusServer.TEXTROOM) }
        h.room = null
        h.username = null
    }

    private fun drop(h: Handle) {
        if (h.plugin == JanusServer.TEXTROOM) leaveTextRoom(h) else {
            leaveVideoRoom(h)
            h.feed = null
        }
    }

    private fun destroy(session: Session) {
        session.handles.values.forEach { drop(it) }
        session.handles.clear()
        sessions.remove(session.id)
    }

    private fun participant(h: Handle) = obj("id" to h.feedId, "display" to h.display)

    private fun list(handles: List<Handle>) = JsonArray().apply { handles.forEach { add(participant(it)) } }

    private fun send(h: Handle, json: JsonObject) {
        if (h.session.conn.isOpen) h.session.conn.send(json.toString())
    }

    private fun event(h: Handle, tx: String?, data: JsonObject, jsep: JsonObject? = null, plugin: String = JanusServer.VIDEOROOM) {
        send(h, obj("janus" to "event", "session_id" to h.session.id, "sender" to h.id, "transaction" to tx,
                "plugindata" to obj("plugin" to plugin, "data" to data), "jsep" to jsep))
    }

    private fun textReply(h: Handle, tx: String?, data: JsonObject) {
        send(h, obj("janus" to "success", "session_id" to h.session.id, "sender" to h.id, "transaction" to tx,
                "plugindata" to obj("plugin" to JanusServer.TEXTROOM, "data" to data)))
    }

    private fun roomError(h: Handle, tx: String?, code: Int, reason: String) {
        event(h, tx, obj("videoroom" to "event", "error_code" to code, "error" to reason))
    }

    private fun notify(h: Handle, janus: String, vararg fields: Pair<String, Any?>) {
        send(h, obj("janus" to janus, "session_id" to h.session.id, "sender" to h.id, *fields))
    }

    private fun ack(session: Session, tx: String?) {
        session.conn.send(obj("janus" to "ack", "session_id" to session.id, "transaction" to tx).toString())
    }

    private fun error(conn: WebSocket, tx: String?, code: Int, reason: String) {
        conn.send(obj("janus" to "error", "transaction" to tx, "error" to obj("code" to code, "reason" to reason)).toString())
    }
}
