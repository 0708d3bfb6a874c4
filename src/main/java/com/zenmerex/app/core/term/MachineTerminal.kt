package com.zenmerex.app.core.term

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.Channel.Factory.CONFLATED
import kotlinx.coroutines.channels.Channel.Factory.UNLIMITED
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * Drives one terminal session on a machine through [rpc]: opens it, pumps input
 * and output, feeds the output through the emulator and publishes the screen,
 * the links the machine reported and the session [state].
 *
 * Nothing runs until [run] is called. The stream cursor lives only in this
 * object.
 */
class MachineTerminal(
    private val rpc: suspend (type: String, payload: JsonObject?) -> JsonElement,
    val key: String,
    private val command: String? = null,
    private val cwd: String? = null,
    cols: Int = 80,
    rows: Int = 24,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    sealed interface State {
        data object Starting : State
        data object Running : State
        data class Ended(val code: Int?) : State
        data class Away(val message: String) : State
        data class Failed(val message: String) : State
    }

    /** A URL reported by the machine; [auth] marks a sign-in link. */
    data class Link(val url: String, val auth: Boolean)

    class TerminalError(message: String, val code: String?) : Exception(message)

    private val _state = MutableStateFlow<State>(State.Starting)
    val state: StateFlow<State> = _state
    private val _screen = MutableStateFlow<TermScreen?>(null)
    val screen: StateFlow<TermScreen?> = _screen
    private val _links = MutableStateFlow<List<Link>>(emptyList())
    val links: StateFlow<List<Link>> = _links

    @Volatile
    private var terminalId: String? = null

    /** Time of the last input or output; drives the polling pace. */
    @Volatile
    private var lastActivity = 0L

    /** Desired geometry (the UI's), pushed over the wire on change. */
    @Volatile
    private var size = cols to rows

    @Volatile
    private var sentSize = cols to rows
    private var replaying = false
    // Unlimited, so trySend in send is never refused for lack of room.
    private val input = Channel<String>(UNLIMITED)
    // Conflated: any number of wakes collapse into one pending signal.
    private val wake = Channel<Unit>(CONFLATED)

    private var emulator = newEmulator(cols, rows)

    private fun newEmulator(cols: Int, rows: Int) = TermEmulator(
        cols = cols,
        rows = rows,
        respond = ::send,
        changed = ::publish,
    )

    private fun publish() {
        _screen.value = emulator.snapshot()
    }

    /** Queue raw input for the daemon (key sequences, pastes, emulator replies). */
    fun send(text: String) {
        // Empty text neither counts as activity nor makes an INPUT call.
        if (text.isEmpty()) return
        lastActivity = now()
        input.trySend(text)
        wake.trySend(Unit)
    }

    /** Send a key press as the emulator encodes it. */
    fun key(k: TermKey) = send(emulator.key(k))

    /** Send pasted text as the emulator encodes it. */
    fun paste(text: String) = send(emulator.paste(text))

    /** The UI's geometry changed; it is pushed to the machine on the next read round. */
    fun resize(cols: Int, rows: Int) {
        // Sizes under 2×2 and repeats of the current size are ignored.
        if (cols < 2 || rows < 2 || cols to rows == size) return
        size = cols to rows
        emulator.resize(cols, rows)
        wake.trySend(Unit)
    }

    /**
     * Run the session until the process ends or the caller cancels. Failures
     * are reported through [state].
     */
    suspend fun run() = coroutineScope {
        _state.value = State.Starting
        // Read once so ensure and sentSize get the same geometry.
        val (cols, rows) = size
        val opened = try {
            ok(
                rpc(
                    ENSURE,
                    // Null fields (such as a missing cwd) are left out of the request.
                    JsonObject(
                        jsonOf("terminalKey" to key, "cols" to cols, "rows" to rows, "cwd" to cwd)
                            .filterValues { it !is JsonNull },
                    ),
                ),
            )
        } catch (e: Exception) {
            // Cancellation must propagate, not be reported as Failed.
            if (e is CancellationException) throw e
            _state.value = State.Failed(e.message ?: "компьютер не ответил")
            return@coroutineScope
        }
        val id = opened["terminalId"].str
        if (id == null) {
            _state.value = State.Failed("компьютер не открыл окно команд")
            return@coroutineScope
        }
        terminalId = id
        // Ensure opened the session at the size taken above; if the UI resized meanwhile, size
        // differs and read pushes the new geometry first.
        sentSize = cols to rows
        // True only for a reattached session; until read sees its first empty batch, output is fed
        // to the emulator with consume off.
        replaying = opened["reused"].bool == true
        _state.value = State.Running
        // A fresh session gets the opening command typed at its prompt;
        // a reattached one already has whatever is running there.
        if (opened["reused"].bool != true) command?.takeIf { it.isNotBlank() }?.let { send("$it\r") }
        // The writer is a child of this scope; cancelling it once read returns lets run finish,
        // since write never returns on its own.
        val writer = launch { write(id) }
        try {
            read(id)
        } finally {
            writer.cancel()
        }
    }

    private suspend fun write(id: String) {
        while (true) {
            val text = StringBuilder(input.receive())
            // Drain whatever else is queued so one INPUT call carries it all, e.g. "ls" then "\r"
            // go out as "ls\r".
            while (true) text.append(input.tryReceive().getOrNull() ?: break)
            try {
                ok(rpc(INPUT, jsonOf("terminalId" to id, "data" to text.toString())))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // Undelivered input is dropped; the failure shows as Away.
                _state.value = State.Away(e.message ?: "компьютер не ответил")
            }
        }
    }

    private suspend fun read(id: String) {
        var cursor = 0L
        var failures = 0
        while (true) {
            val wanted = size
            if (wanted != sentSize) {
                try {
                    ok(rpc(RESIZE, jsonOf("terminalId" to id, "cols" to wanted.first, "rows" to wanted.second)))
                    // Updated only on success, so a failed resize is tried again next round.
                    sentSize = wanted
                } catch (e: Throwable) {
                    if (e is CancellationException) throw e
                    // Geometry only: retried on the next round.
                }
            }
            try {
                val r = ok(
                    rpc(
                        READ,
                        jsonOf("terminalId" to id, "cursor" to cursor, "maxBytes" to READ_BYTES, "maxEvents" to READ_EVENTS),
                    ),
                )
                // Any successful read clears Away, including one set by the writer.
                if (failures > 0 || _state.value is State.Away) _state.value = State.Running
                failures = 0
                val events = r["events"].arr.orEmpty()
                for (event in events) {
                    when (event["t"].str) {
                        "data" -> event["data"].str?.let { emulator.feed(it, answer = !replaying) }
                        "url" -> event["url"].str?.let { url ->
                            val link = Link(url, event["kind"].str == "auth")
                            // Remember each link once; it is never opened here.
                            if (_links.value.none { it.url == url }) _links.value = _links.value + link
                        }
                        "exit" -> _state.value = State.Ended(event["exitCode"].long?.toInt())
                        else -> Unit
                    }
                }
                // Only output counts as activity here; empty batches let the pace slow down.
                if (events.isNotEmpty()) lastActivity = now()
                // A reattach replay ends with the first batch that brings nothing.
                else replaying = false
                // A missing nextCursor keeps the old cursor, so the same range is asked for again.
                cursor = r["nextCursor"].long ?: cursor
                if (r["done"].bool == true) {
                    // Keeps the exit code from an earlier exit event; otherwise ends without one.
                    if (_state.value !is State.Ended) _state.value = State.Ended(null)
                    return
                }
                // Only an empty batch waits; after a non-empty one the loop reads again at once.
                // New input or a resize cuts the wait short.
                if (events.isEmpty()) withTimeoutOrNull(pause()) { wake.receive() }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A vanished session ends the run instead of being retried.
                if ((e as? TerminalError)?.code == "terminal_not_found") {
                    // The session no longer exists on the machine.
                    _state.value = State.Ended(null)
                    return
                }
                failures++
                _state.value = State.Away(e.message ?: "компьютер не ответил")
                // Back off up to 10 s; new input or a resize wakes the loop early.
                withTimeoutOrNull(minOf(10_000L, 500L * failures)) { wake.receive() }
            }
        }
    }

    /**
     * Wait before the next read after an empty batch: short right after
     * activity, longer as the session idles.
     */
    internal fun pause(): Long {
        // Starts at 0, so before any activity idle is large and the slowest pace applies. A
        // negative idle also falls to 1,200. E.g. idle 2,999 → 150 ms, 3,000 → 400 ms, 20,000 →
        // 1,200 ms.
        val idle = now() - lastActivity
        return when {
            idle in 0..<3_000 -> 150
            idle in 3_000..<20_000 -> 400
            else -> 1_200
        }
    }

    /** Close the session on the machine, ignoring failures, then close the emulator. */
    suspend fun close() {
        // Before a session is opened this returns without calling the machine or the emulator.
        val id = terminalId ?: return
        runCatching { rpc(CLOSE, jsonOf("terminalId" to id)) }
            .onFailure { if (it is CancellationException) throw it }
        emulator.close()
    }

    /** Close the current session, if any, and start over with a fresh emulator, screen and links. */
    suspend fun restart() {
        val (cols, rows) = size
        terminalId?.let { id ->
            runCatching { rpc(CLOSE, jsonOf("terminalId" to id)) }
                .onFailure { if (it is CancellationException) throw it }
        }
        // With the id cleared, close does nothing until run opens a new session.
        terminalId = null
        emulator.close()
        // The new emulator keeps the current size and the same send and publish callbacks.
        emulator = newEmulator(cols, rows)
        _links.value = emptyList()
        _screen.value = null
    }

    companion object {
        const val ENSURE = "daemon.terminal.ensure"
        const val READ = "daemon.terminal.stream.read"
        const val INPUT = "daemon.terminal.input"
        const val RESIZE = "daemon.terminal.resize"
        const val CLOSE = "daemon.terminal.close"

        /**
         * Caps per read call: 256 KiB of output and 512 events.
         */
        const val READ_BYTES = 262_144
        const val READ_EVENTS = 512

        /**
         * Validate a `daemon.terminal.*` response: return it when `ok` is true,
         * otherwise throw a [TerminalError] with a readable message and the
         * machine's error code.
         */
        fun ok(response: JsonElement?): JsonObject {
            // A null or non-object response fails with no error code.
            val r = response.obj ?: throw TerminalError("компьютер не ответил", null)
            if (r["ok"].bool == true) return r
            val code = r["errorCode"].str
            val message = when (code) {
                "terminal_disabled" -> "окно команд выключено на компьютере"
                "terminal_cwd_denied" -> "к этой папке на компьютере нет доступа"
                "terminal_spawn_failed" -> "компьютер не смог запустить оболочку"
                "terminal_not_found" -> "терминал на компьютере закрылся"
                else -> r["error"].str ?: "компьютер не ответил"
            }
            throw TerminalError(message, code)
        }
    }
}
