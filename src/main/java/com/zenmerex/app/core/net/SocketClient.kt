package com.zenmerex.app.core.net

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.HJson
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import okhttp3.OkHttpClient
import org.json.JSONObject
import kotlin.coroutines.resume

/**
 * The socket.io channel that carries events from the server: updates of the data and
 * everything ephemeral, and it carries commands as acknowledged emits.
 *
 * Connects on the `/v1/updates` path with the token as authentication and
 * reconnects by itself. The emissions are plain JSON (org.json) values. The
 * acknowledged emit resolves to the reply of the server.
 */
class SocketClient(private val serverUrl: String, private val token: String, okHttp: OkHttpClient) {
    /** Where the channel is. */
    private val _state = MutableStateFlow(ConnState.Disconnected)
    val state: StateFlow<ConnState> = _state

    /** The last moment when the channel was heard from (connection, any event, or an answered ping). */
    @Volatile
    var lastHeardAt: Long = 0L
        private set

    /**
     * With no replay and the default overflow policy, tryEmit drops an event when the 512 slots
     * are full, and drops it when no one collects.
     */
    private val _updates = MutableSharedFlow<JsonElement>(extraBufferCapacity = 512)
    /** The updates of the data. */
    val updates: SharedFlow<JsonElement> = _updates

    private val _ephemeral = MutableSharedFlow<JsonElement>(extraBufferCapacity = 512)
    /** The ephemeral events. */
    val ephemeral: SharedFlow<JsonElement> = _ephemeral

    /**
     * The number of the current connection. Every time the channel opens (the first time and
     * every reconnection), it goes up by one.
     */
    @Volatile
    var connection: Long = 0L
        private set

    /** Emits at each opening of the channel (the first one included). */
    private val _reconnects = MutableSharedFlow<Unit>(extraBufferCapacity = 8)
    val reconnects: SharedFlow<Unit> = _reconnects

    private val socket: Socket

    init {
        // Only the WebSocket transport is allowed, so there is no long-polling fallback.
        val opts = IO.Options.builder()
            .setPath("/v1/updates")
            .setTransports(arrayOf("websocket"))
            .setReconnection(true)
            .setReconnectionDelay(1_000)
            .setReconnectionDelayMax(10_000)
            .setAuth(mapOf("token" to token, "clientType" to "user-scoped"))
            .build()
        // Use our own OkHttp client both for the HTTP calls and for the WebSocket.
        opts.callFactory = okHttp
        opts.webSocketFactory = okHttp
        socket = IO.socket(URI.create(serverUrl), opts)

        socket.on(Socket.EVENT_CONNECT) { connected() }
        socket.on(Socket.EVENT_DISCONNECT) {
            AppLog.i(TAG, "disconnected: ${it.getOrNull(0)}")
            _state.value = ConnState.Disconnected
        }
        socket.on(Socket.EVENT_CONNECT_ERROR) {
            // With no argument the message is empty, which ends up as Connecting.
            val msg = it.getOrNull(0)?.toString().orEmpty()
            AppLog.w(TAG, "connect error: $msg")
            // If the reason is the authentication, don't hide it: it is what the user
            // can fix (re-enter the key) and it is NOT a network failure.
            _state.value = if (msg.contains("auth", true) || msg.contains("token", true)) {
                ConnState.AuthFailed
            } else {
                // Any other error keeps the state at Connecting, because reconnection is on and
                // the library retries with a delay of 1 s, growing up to 10 s.
                ConnState.Connecting
            }
        }
        // Any event counts as heard from, even when its payload is unreadable and dropped.
        socket.on("update") { args ->
            lastHeardAt = System.currentTimeMillis()
            args.getOrNull(0)?.let { toJson(it)?.let { json -> _updates.tryEmit(json) } }
        }
        socket.on("ephemeral") { args ->
            lastHeardAt = System.currentTimeMillis()
            args.getOrNull(0)?.let { toJson(it)?.let { json -> _ephemeral.tryEmit(json) } }
        }
    }

    /** Called each time the channel opens, on the first connection and on every reconnection. */
    internal fun connected() {
        AppLog.i(TAG, "connected")
        // The counter and lastHeardAt are set before the state turns Connected, so observers of
        // the state already see the new values.
        connection++
        lastHeardAt = System.currentTimeMillis()
        _state.value = ConnState.Connected
        _reconnects.tryEmit(Unit)
    }

    /** Opens the channel. The connection itself is asynchronous and reconnects on its own. */
    fun connect() {
        _state.value = ConnState.Connecting
        socket.connect()
    }

    /** Drops all listeners, disconnects and closes the socket. */
    fun disconnect() {
        // Removing the listeners first keeps the disconnect handler from running, which is why the
        // state is set here by hand.
        socket.off()
        socket.disconnect()
        socket.close()
        _state.value = ConnState.Disconnected
    }

    /** True when the socket reports itself connected. */
    fun isConnected(): Boolean = socket.connected()

    /**
     * Reconnects right now, without waiting for the automatic backoff of the library.
     * Does nothing when already connected, unless [force] is set.
     */
    fun reconnectNow(force: Boolean = false) {
        if (socket.connected() && !force) return
        // connect() is a no-op if it is already connected, so disconnect first.
        socket.disconnect()
        _state.value = ConnState.Connecting
        socket.connect()
    }

    /**
     * Verifies with a ping whether the channel we believe to be alive really is, and
     * reconnects when it isn't. The ping waits at most [PING_MS] for its ack.
     */
    suspend fun verifyOrReconnect(): Boolean {
        // With no open socket there is nothing to ping, so this goes straight to a reconnect.
        if (!socket.connected()) { reconnectNow(); return false }
        // Ping as an ack with a short timeout: only an answer of the server proves the channel alive.
        val alive = kotlinx.coroutines.withTimeoutOrNull(PING_MS) {
            // A late ack after the timeout finds the continuation no longer active and does
            // nothing.
            kotlinx.coroutines.suspendCancellableCoroutine { cont ->
                socket.emit(
                    "ping",
                    io.socket.client.Ack { if (cont.isActive) cont.resume(true) }
                )
            }
        }
        // alive is null when the timeout hits, so only an ack counts as alive.
        if (alive == true) { lastHeardAt = System.currentTimeMillis(); return true }
        AppLog.i(TAG, "no answer to ping after a change of network: reconnecting")
        reconnectNow(force = true)
        return false
    }

    /** Sends an ephemeral event (fire & forget). */
    fun emit(event: String, payload: JsonElement) {
        socket.emit(event, toOrg(payload))
    }

    /**
     * Sends a command and awaits the acknowledged reply of the server: pure request/response.
     * The waiting is done by [AckCall] with [timeoutMs]; an unreadable reply becomes [JsonNull].
     */
    suspend fun emitWithAck(
        event: String,
        payload: JsonElement,
        timeoutMs: Long = 30_000,
    ): JsonElement? = AckCall.run(
        timeoutMs,
        CONNECT_WAIT_MS,
        state,
        { socket.connected() },
    ) { answer ->
        // run() does the waiting; here we only make the call and pass the reply on.
        socket.emit(
            event,
            toOrg(payload),
            io.socket.client.Ack { args ->
                answer(args.getOrNull(0)?.let { toJson(it) } ?: kotlinx.serialization.json.JsonNull)
            },
        )
    }

    companion object {
        private const val TAG = "SocketClient"

        /** Wait for the connection used by [emitWithAck]. */
        const val CONNECT_WAIT_MS = 10_000L

        /** Timeout of the ping used as a liveness probe. */
        const val PING_MS = 6_000L

        /** JsonElement → the org.json value the socket sends. */
        fun toOrg(e: JsonElement): Any = HJson.encodeToString(JsonElement.serializer(), e).let {
            when {
                it.startsWith("{") -> JSONObject(it)
                it.startsWith("[") -> org.json.JSONArray(it)
                else -> JSONObject("""{"v":$it}""").get("v")
            }
        }

        /** Any (from the socket) → JsonElement. `null` if it isn't readable JSON. */
        fun toJson(any: Any): JsonElement? = runCatching {
            when (any) {
                is JSONObject, is org.json.JSONArray ->
                    HJson.parseToJsonElement(any.toString())
                JSONObject.NULL -> JsonNull
                is String -> HJson.parseToJsonElement(JSONObject.quote(any))
                else -> HJson.parseToJsonElement(any.toString())
            }
        }.getOrNull()
    }
}
