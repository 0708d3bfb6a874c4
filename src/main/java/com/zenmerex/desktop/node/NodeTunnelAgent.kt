/*
 * Runs the tunnel agent script with the node binary bundled beside the installed node, and
 * restarts it in a loop with a growing pause whenever it exits or fails to launch. start owns the
 * loop coroutine in job and the live Process in process, and stop cancels that loop before killing
 * the process. A daemon thread copies each output line into a daily log file and feeds it to
 * stateOf, which publishes phase changes through state. publicIdentity reads only the identity
 * file that the agent's client writes.
 */
package com.zenmerex.desktop.node

import androidx.compose.runtime.internal.StabilityInferred
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.PlatformInfo
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.InputStreamReader
import java.net.URI
import java.time.LocalDate
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.io.appendText
import kotlin.io.forEachLine
import kotlin.io.readText
import kotlin.io.use
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/**
 * Запускает агент туннеля (zenmerex-tunnel) рядом с узлом, перезапускает
 * его после выхода и следит по его выводу за состоянием связи.
 */
class NodeTunnelAgent(val root: File, private val windows: Boolean = PlatformInfo.isWindows, private val log: (String) -> Unit = {}) {

    /** Публичная часть идентичности узла из файла клиента туннеля. */
    data class PublicIdentity(val nodeId: String, val publicKey: String, val pin: String)

    /** Файл, в котором клиент хранит идентичность туннеля. */
    val identityFile = File(File(root, "tunnel"), "identity.json")

    // Each run appends to a per-day file, tunnel-agent-<date>.log, inside this folder.
    private val logs = File(root, "logs")
    // Starts as Off and is written from three places: the loop, the output reader thread and stop.
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private var job: Job? = null
    // Volatile because pid and stop read it from other threads while the loop coroutine replaces
    // it.
    @Volatile private var process: Process? = null

    // start checks this and ignores the call while a loop is already active.
    val running get() = job?.isActive == true

    /** pid живого процесса агента или `null`. */
    val pid get() = process?.takeIf { it.isAlive }?.pid()

    /**
     * Публичная идентичность из файла клиента, или `null`, если клиент её
     * ещё не создал или файл не читается в правильной форме.
     */
    fun publicIdentity(): PublicIdentity? = runCatching {
        // Unreadable files, bad JSON and a non-object root all throw here, and runCatching turns
        // that into null.
        val o = HJson.parseToJsonElement(identityFile.readText()) as JsonObject
        // This return exits publicIdentity itself, since runCatching is inline.
        val nodeId = o.str("nodeId")?.takeIf { it.matches(NODE_ID) } ?: return null
        val publicKey = o.str("publicKey")
            ?.takeIf { Base64.getDecoder().decode(it).size == 32 } ?: return null
        val pin = o.str("pin")?.takeIf { Base64.getDecoder().decode(it).size == 32 } ?: return null
        PublicIdentity(nodeId, publicKey, pin)
    }.getOrNull()

    // Gives null for a missing key, a nested object or array, or a JSON null.
    private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

    /** Поддержка есть, только если рядом с узлом распакованы оба скрипта туннеля. */
    fun supported(inst: NodeHost.Installed): Boolean =
        File(inst.dir, "$DIR/agent.mjs").isFile && File(inst.dir, "$DIR/route.mjs").isFile

    /** Команда запуска агента туннеля; адреса берутся из контура узла. */
    fun command(inst: NodeHost.Installed, contour: NodeContour): ProcessBuilder {
        val node = File(inst.dir, if (windows) "node/node.exe" else "node/node").path
        val args = buildList {
            add(node); add(File(inst.dir, "$DIR/agent.mjs").path)
            add("--broker"); add(contour.broker)
            // The route argument is given the same broker address as --broker.
            add("--route"); add(contour.broker)
            add("--identity"); add(identityFile.path)
            add("--relay"); add(contour.relay)
            // --stt is passed only when the contour has a value for it.
            contour.stt?.let { add("--stt"); add(it) }
        }
        // The working directory is the tunnel folder, and NO_COLOR asks the agent for plain text
        // so that the markers in stateOf match whole lines.
        return ProcessBuilder(args)
            .directory(File(inst.dir, DIR))
            .apply { environment()["NO_COLOR"] = "1" }
    }

    // Repeated calls while running do nothing; after stop, a new call starts a fresh loop with the
    // pause reset to its first value.
    fun start(scope: CoroutineScope, inst: NodeHost.Installed, contour: NodeContour) {
        if (running) return
        job = scope.launch(Dispatchers.IO) {
            // Пауза между прогонами удваивается до потолка.
            var pause = FIRST_PAUSE_MS
            while (isActive) {
                // Called before every launch with the previous process pid, if any.
                endStrayNodeProcesses(root, windows, process?.pid(), DIR, "a tunnel agent", log)
                identityFile.parentFile.mkdirs(); logs.mkdirs()
                _state.value = State(Phase.Connecting, "Подключаемся к ${hostOf(contour.broker)}", System.currentTimeMillis())
                val started = System.currentTimeMillis()
                // Stderr is merged into stdout so the one reader thread sees every line. A failed
                // launch sets Failed and retries after the current pause.
                val proc = try { command(inst, contour).redirectErrorStream(true).start() }
                catch (e: Exception) {
                    _state.value = State(Phase.Failed, "Агент туннеля не запускается: ${e.message}", System.currentTimeMillis())
                    log("node: tunnel agent does not start: ${e.message}")
                    delay(pause); pause = (pause * 2).coerceAtMost(LAST_PAUSE_MS); continue
                }
                // The agent gets no input, so its stdin is closed right away.
                process = proc; proc.outputStream.close()
                log("node: tunnel agent ${inst.version} started for ${hostOf(contour.broker)}")
                val logFile = File(logs, "tunnel-agent-${LocalDate.now()}.log")
                // The thread ends when the process output closes. Any I/O error is swallowed by
                // runCatching, so logging and state updates just stop for this run.
                val reader = thread(isDaemon = true, name = "tunnel-agent-out") {
                    runCatching {
                        logFile.appendText("")
                        BufferedWriter(FileWriter(logFile, true), 8192).use { handle ->
                            proc.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { line ->
                                handle.appendLine(line); handle.flush()
                                stateOf(line, contour.broker)?.let { _state.value = it }
                            }
                        }
                    }
                }
                // runInterruptible lets cancellation interrupt waitFor. If the job is cancelled,
                // the process is destroyed before the exception is rethrown.
                val code = try { runInterruptible { proc.waitFor() } } catch (e: Throwable) {
                    if (!isActive) proc.destroy(); throw e
                }
                if (!isActive) proc.destroy()
                // Gives the reader up to 2 s to drain the remaining output into the log and state.
                reader.join(2000)
                process = null
                if (!isActive) break
                // Долгий прогон сбрасывает паузу.
                if (System.currentTimeMillis() - started > STABLE_MS) pause = FIRST_PAUSE_MS
                log("node: tunnel agent exited with $code; again in ${pause / 1000} s")
                _state.value = State(
                    Phase.Restarting,
                    "Агент туннеля остановился (код $code), перезапуск через ${pause / 1000} с",
                    System.currentTimeMillis()
                )
                // The pause doubles only after this wait, so each quick failure waits twice as
                // long as the one before.
                delay(pause)
                pause = (pause * 2).coerceAtMost(LAST_PAUSE_MS)
            }
        }
    }

    /** Фаза работы агента туннеля. */
    enum class Phase { Off, Connecting, Listed, NotListed, Restarting, Failed }

    /** @param message описание для человека или `null`. */
    data class State(val phase: Phase = Phase.Off, val message: String? = null, val since: Long = 0L)

    // The job is cancelled first so the loop cannot launch a new process. Then the process gets 5
    // s to exit before it is killed by force.
    suspend fun stop() {
        job?.cancel(); job = null
        withContext(Dispatchers.IO) {
            process?.let { it.destroy(); if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly() }
        }
        process = null
        _state.value = State(Phase.Off, since = System.currentTimeMillis())
    }

    /** Состояние по строке вывода агента, или `null`, если строка его не меняет. */
    internal fun stateOf(line: String, broker: String): State? = when {
        LISTED in line -> State(
            Phase.Listed,
            "На связи: телефон найдёт этот компьютер через ${hostOf(broker)}",
            System.currentTimeMillis()
        )
        NOT_LISTED in line -> State(
            Phase.NotListed,
            "На связи, но справочник не принял маршрут: ${line.substringAfter(NOT_LISTED).trim()}",
            System.currentTimeMillis()
        )
        CLOSED in line -> State(
            Phase.Connecting,
            "Нет связи с ${hostOf(broker)}, подключаемся снова",
            System.currentTimeMillis()
        )
        else -> null
    }

    // hostOf falls back to the whole string when URI parsing fails or gives no host, for example a
    // bare name with no scheme.
    companion object {
        /** Имя подпапки узла с клиентом туннеля. */
        const val DIR = "zenmerex-tunnel"

        private const val MARKER = "zenmerex-tunnel"
        private const val LISTED = "listed in the directory"
        private const val NOT_LISTED = "NOT listed:"
        private const val CLOSED = "broker connection closed"

        /** Формат NodeID; строка из файла идентичности проходит эту проверку. */
        private val NODE_ID = Regex("[a-z2-7]{26}")

        /** Первая пауза между попытками и потолок. */
        private const val FIRST_PAUSE_MS = 3_000L
        /**
         * Starting at 3 s and doubling, the pauses run 3, 6, 12, 24 and 48 s, then stay at 60 s.
         */
        private const val LAST_PAUSE_MS = 60_000L

        /** Дольше этого держался прогон — счёт паузы сбрасывается. */
        private const val STABLE_MS = 5 * 60_000L

        /** Хост из URL, а если его не разобрать — сам URL. */
        private fun hostOf(url: String) = runCatching { URI(url).host }.getOrNull() ?: url
    }
}
