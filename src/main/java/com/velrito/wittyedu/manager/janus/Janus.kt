package com.velrito.wittyedu.manager.janus

import com.google.gson.Gson
import com.velrito.wittyedu.manager.janus.network.JanusResponse
import com.velrito.wittyedu.net.ServerSetting
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

// 解析为非零 Long，无法解析或为 0 时返回 null
val String.janusId: Long?
    get() = toLongOrNull()?.takeIf { it != 0L }

/**
 * A session on the Janus gateway over its WebSocket API: creates the session, keeps it alive, attaches the
 * handles, matches each reply to its transaction and hands every other message to the handle it is for.
 * A handle's messages wait behind its handleLocker until the handle is attached. A lost socket is reconnected:
 * the handles hear "detached", are attached to the new session, and then handleReset() is called on them.
 * The gateway is the one the setting names (ServerSetting.janusUrl); baseUrl, the address the callers write,
 * is not called.
 */
class Janus(@Suppress("UNUSED_PARAMETER") baseUrl: String) {
    private companion object {
        val client by lazy { OkHttpClient() }
        val gson = Gson()
        const val KEEPALIVE_SECONDS = 25L
        const val RECONNECT_SECONDS = 3L
        const val GATE_SECONDS = 10L
    }

    private val url = ServerSetting.janusUrl
    private val sender = Executors.newSingleThreadExecutor()
    private val timer = Executors.newSingleThreadScheduledExecutor()
    private val handlers = CopyOnWriteArrayList<JanusHandler>()
    private val attaching = HashSet<JanusHandler>()
    private val attachedOnce = HashSet<JanusHandler>()
    private val transactions = ConcurrentHashMap<String, (JanusResponse) -> Unit>()
    private var keepalive: ScheduledFuture<*>? = null
    @Volatile private var socket: WebSocket? = null
    @Volatile private var sessionId: Long? = null
    @Volatile private var closed = false

    init {
        connect()
    }

    fun attach(handler: JanusHandler) {
        synchronized(this) {
            handlers.addIfAbsent(handler)
            if (sessionId == null || handler.handleId != null || handler in attaching) return
            attaching.add(handler)
        }
        sendAttach(handler)
    }

    /**
     * Lets the handle go; a later attach() gives it a new one.
     */
    fun detach(handler: JanusHandler) {
        val id = synchronized(this) {
            val old = handler.handleId ?: return
            handler.handleId = null
            handler.handleLocker.drainPermits()
            old
        }
        request("detach", mapOf("handle_id" to id.toLong()))
    }

    /**
     * Sends a plugin message on the handle, once it is attached. callback gets the reply to this message (an
     * ack is skipped), or an error when the handle or the socket is gone.
     */
    fun send(handler: JanusHandler, body: Map<String, Any?>, jsep: JSEP? = null, callback: ((JanusResponse) -> Unit)? = null) {
        onHandle(handler, callback) { request("message", mapOf("handle_id" to it, "body" to body, "jsep" to jsep), callback) }
    }

    fun trickle(handler: JanusHandler, candidate: Candidate) {
        onHandle(handler, null) { request("trickle", mapOf("handle_id" to it, "candidate" to candidate), null) }
    }

    fun deinit() {
        if (closed) return
        closed = true
        timer.shutdownNow()
        sender.execute {
            if (sessionId != null) request("destroy", mapOf(), null)
            socket?.close(1000, null)
        }
        sender.shutdown()
    }

    private fun onHandle(handler: JanusHandler, callback: ((JanusResponse) -> Unit)?, block: (Long) -> Unit) {
        if (sender.isShutdown) return
        sender.execute {
            var id: Long? = null
            while (id == null) {
                if (!handler.handleLocker.tryAcquire(GATE_SECONDS, TimeUnit.SECONDS)) {
                    callback?.invoke(failure("handle not attached"))
                    return@execute
                }
                // A permit left over from a lost handle is used up and the wait goes on.
                id = handler.handleId?.toLongOrNull()
            }
            try {
                block(id)
            } finally {
                handler.handleLocker.release()
            }
        }
    }

    private fun connect() {
        val request = Request.Builder().url(url).header("Sec-WebSocket-Protocol", "janus-protocol").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // onOpen can come before newWebSocket has returned: the session is created on this socket.
                socket = webSocket
                createSession()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                if (webSocket == socket) receive(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                lost(webSocket)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                lost(webSocket)
            }
        })
    }

    private fun createSession() {
        request("create", mapOf()) { response ->
            val id = response.data?.id
            if (response.janus != "success" || id == null || closed) {
                socket?.cancel()
                return@request
            }
            val waiting = synchronized(this) {
                sessionId = id
                handlers.filter { it.handleId == null && attaching.add(it) }
            }
            keepalive = timer.scheduleAtFixedRate({ request("keepalive", mapOf(), null) },
                    KEEPALIVE_SECONDS, KEEPALIVE_SECONDS, TimeUnit.SECONDS)
            waiting.forEach { sendAttach(it) }
        }
    }

    private fun sendAttach(handler: JanusHandler) {
        request("attach", mapOf("plugin" to handler.plugin.value)) { response ->
            val again = synchronized(this) {
                attaching.remove(handler)
                val id = response.data?.id
                if (response.janus != "success" || id == null) null else {
                    handler.handleId = id.toString()
                    !attachedOnce.add(handler)
                }
            }
            when (again) {
                null -> handler.handleEvent(response)
                true -> {
                    handler.handleReset()
                    handler.handleLocker.release()
                }
                false -> handler.handleLocker.release()
            }
        }
    }

    private fun request(janus: String, fields: Map<String, Any?>, callback: ((JanusResponse) -> Unit)? = null) {
        val transaction = UUID.randomUUID().toString()
        val message = HashMap<String, Any?>(fields)
        message["janus"] = janus
        message["transaction"] = transaction
        if (janus != "create") message["session_id"] = sessionId
        callback?.let { transactions[transaction] = it }
        val ws = socket
        if (ws == null || !ws.send(gson.toJson(message))) {
            transactions.remove(transaction)?.invoke(failure("not connected"))
        }
    }

    private fun receive(text: String) {
        val response = try {
            gson.fromJson(text, JanusResponse::class.java)
        } catch (e: Exception) {
            null
        } ?: return
        when (response.janus) {
            "ack" -> return
            "timeout" -> {
                socket?.let { lost(it) }
                return
            }
        }
        response.transaction?.let { transactions.remove(it) }?.let {
            it(response)
            return
        }
        val sender = response.sender?.toString() ?: return
        handlers.firstOrNull { it.handleId == sender }?.handleEvent(response)
    }

    private fun lost(webSocket: WebSocket) {
        val dropped = synchronized(this) {
            if (webSocket != socket) return
            webSocket.cancel()
            socket = null
            sessionId = null
            keepalive?.cancel(false)
            attaching.clear()
            handlers.filter { it.handleId != null }.onEach {
                it.handleId = null
                it.handleLocker.drainPermits()
            }
        }
        val waiting = transactions.values.toList()
        transactions.clear()
        waiting.forEach { it(failure("connection lost")) }
        if (closed) return
        dropped.forEach { it.handleEvent(JanusResponse().apply { janus = "detached" }) }
        timer.schedule({ if (!closed) connect() }, RECONNECT_SECONDS, TimeUnit.SECONDS)
    }

    private fun failure(reason: String) = JanusResponse().apply {
        janus = "error"
        error = JanusResponse.Error().also { it.reason = reason }
    }
}
