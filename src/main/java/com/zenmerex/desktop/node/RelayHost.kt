package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ServerSocket
import java.net.URI
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The light server as a separate OS process. The account is one SQLite file;
 * only the server writes to it, and copies of it are taken by the server
 * itself in a special mode.
 */
class RelayHost(
    val root: File,
    private val windows: Boolean = PlatformInfo.isWindows,
    private val log: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    /** first restart pause; it doubles up to a minute */
    private val firstPauseMs: Long = FIRST_PAUSE_MS,
) {
    val dir = File(root, RELAY_DIR)

    val data = File(dir, "data")
    val snapshots = File(dir, "snapshots")

    private val logs = File(root, "logs")

    private val configFile = File(dir, "relay.json")

    private val stateFile = File(dir, "state.json")

    private val pidFile = File(dir, "relay.pid")

    private val failedFile = File(dir, "failed.json")

    private val accountFile = File(dir, "account")

    internal val workedFile = File(dir, "worked")

    private val retryFile = File(dir, "retry-now")

    data class Failure(val version: String, val message: String, val at: Long)

    data class Config(val port: Int, val nodeId: String) {
        // The loopback address matches HAPPIER_SERVER_HOST set in command().
        val url get() = "http://127.0.0.1:$port"

        val publicUrl get() = publicUrlOf(nodeId)
    }

    /** What the server is doing now, since when, and which version. */
    data class State(
        val phase: Phase = Phase.Off,
        val message: String? = null,
        val since: Long = 0,
        val version: String? = null,
    )

    enum class Phase { Off, Starting, Running, Restarting, Failed }

    /** Which version last ran on the database, which one it came from and the copy taken before it. */
    data class RunState(
        val version: String? = null,
        val from: String? = null,
        val snapshot: String? = null,
        val accepted: Boolean = true,
    )

    /** The server in a special mode has answered with a code. */
    sealed interface FirstInvite {
        data class Code(val code: String) : FirstInvite
        data object AlreadySetUp : FirstInvite
    }

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    private var job: Job? = null

    // The loop sets this while stop() and pid read it from other threads.
    @Volatile
    private var process: Process? = null

    @Volatile
    private var runningVersion: String? = null

    private var lastDaily: Long = 0

    fun config(): Config? {
        return try {
            // A missing file, a missing key or a wrong type ends in a cast or parse error and
            // gives null.
            val o = HJson.parseToJsonElement(configFile.readText()) as JsonObject
            Config(
                port = (o["port"] as JsonPrimitive).intOrNull ?: return null,
                nodeId = (o["nodeId"] as JsonPrimitive).contentOrNull ?: return null,
            )
        } catch (_: Throwable) {
            null
        }
    }

    /** Port and public address of the contour are derived from the node id. */
    fun configure(nodeId: String): Config {
        // A saved config for the same id is returned as it is, so the port stays the one first
        // chosen.
        config()?.takeIf { it.nodeId == nodeId }?.also { return it }
        // The id must be twenty-six characters from the lowercase base32 alphabet, and it also
        // becomes a host name in the public address.
        require(nodeId.matches(Regex("[a-z2-7]{26}"))) { "Странный номер компьютера: $nodeId" }
        val cfg = Config(port = freePort(nodeId), nodeId = nodeId)
        writeAtomically(
            configFile,
            buildJsonObject {
                put("port", cfg.port)
                put("nodeId", cfg.nodeId)
            }.toString(),
        )
        log("relay: configured on ${cfg.url} for ${cfg.publicUrl}")
        return cfg
    }

    fun entry(inst: NodeHost.Installed): File = File(inst.dir, "$RELAY_DIR/$ENTRY")

    fun has(inst: NodeHost.Installed): Boolean = entry(inst).isFile

    private fun build(inst: NodeHost.Installed): JsonObject? =
        try {
            HJson.parseToJsonElement(File(inst.dir, "$RELAY_DIR/ZENMEREX-BUILD.json").readText())
                as JsonObject
        } catch (_: Throwable) {
            null
        }

    /**
     * Command line and environment of the server. Variables inherited from the
     * host that could steer the server are dropped first. Paths of the
     * migrations and of the query engine come from the build description when
     * it names them.
     *
     * `args` follow the entry: the server's own modes (first invite, account
     * snapshot, restore) run with the same environment and the same heap.
     */
    fun command(
        inst: NodeHost.Installed,
        cfg: Config,
        args: List<String> = emptyList(),
    ): ProcessBuilder {
        val relay = File(inst.dir, RELAY_DIR)
        val inputs = build(inst)

        data.mkdirs()
        return ProcessBuilder(
            buildList {
                add(NodeHost.runtimeOf(inst.dir, windows).path)
                add(entry(inst).path)
                addAll(args)
            },
        ).directory(dir).apply {
            val env = environment()
            // filter copies the matching keys into a list first, so removing them from the live
            // environment map does not disturb the iteration. Dropping DATABASE_URL here also
            // means that when the path below is rejected, no inherited value takes its place.
            env.keys
                .filter {
                    it.startsWith("HAPPIER_") || it.startsWith("HAPPY_") ||
                        it == "DATABASE_URL" || it == "PORT" || it == "PUBLIC_URL"
                }
                .forEach(env::remove)
            env["NODE_ENV"] = "production"
            env["NODE_OPTIONS"] = "--max-old-space-size=$HEAP_MB"
            env["PORT"] = cfg.port.toString()
            env["HAPPIER_SERVER_HOST"] = "127.0.0.1"
            env["HAPPIER_PUBLIC_SERVER_URL"] = cfg.publicUrl
            env["HAPPIER_WEBAPP_URL"] = cfg.publicUrl
            env["PUBLIC_URL"] = cfg.publicUrl
            env["METRICS_ENABLED"] = "false"
            env["HAPPIER_DB_PROVIDER"] = "sqlite"
            env["HAPPIER_FILES_BACKEND"] = "local"
            env["HAPPIER_SERVER_LIGHT_DATA_DIR"] = data.path
            // A path with '?', '#' or '%' would break the URL; then DATABASE_URL is left unset.
            val database = File(data, DATABASE).path
            if (database.none { it == '?' || it == '#' || it == '%' })
                env["DATABASE_URL"] = "file:$database?$SQLITE_PARAMS"
            env["HAPPIER_SERVER_LIGHT_FILES_DIR"] = File(data, "files").path
            env["HAPPIER_SERVER_LIGHT_DB_DIR"] = File(data, "pglite").path
            env["HAPPIER_SQLITE_AUTO_MIGRATE"] = "1"
            env["HAPPIER_SQLITE_MIGRATIONS_DIR"] =
                commandPath(relay, inputs, "sqliteMigrationsDir", "apps/server/prisma/sqlite/migrations")
            env["PRISMA_CLIENT_ENGINE_TYPE"] = "library"
            env["PRISMA_QUERY_ENGINE_LIBRARY"] =
                commandPath(relay, inputs, "prismaQueryEngineLibrary", "apps/server/generated/sqlite-client/query_engine-windows.dll.node")
            env["AUTH_ANONYMOUS_SIGNUP_ENABLED"] = "false"
            env["AUTH_PAIRING_TTL_SECONDS"] = "300"
            env["HAPPIER_FEATURE_BUG_REPORTS__PROVIDER_URL"] = REPORTS_URL
            env["NO_COLOR"] = "1"
        }
    }

    /**
     * The first invite is the way in only while the account is empty; the
     * server itself decides that. The host does not know the database, it
     * simply asks.
     */
    suspend fun firstInvite(inst: NodeHost.Installed): FirstInvite {
        val cfg = checkNotNull(config()) { "Сервер на этом компьютере не настроен" }
        val answer = runMode(inst, cfg, listOf(FIRST_INVITE_FLAG), "zenmerexFirstInvite")
        val ok = (answer["ok"] as? JsonPrimitive)?.booleanOrNull == true
        if (ok) {
            return FirstInvite.Code(
                (answer["code"] as? JsonPrimitive)?.contentOrNull ?: error("В ответе нет кода приглашения"),
            )
        }
        // "already-set-up" is the only server error treated as an answer. Any other reply throws
        // with the whole reply.
        return when ((answer["error"] as? JsonPrimitive)?.contentOrNull) {
            "already-set-up" -> FirstInvite.AlreadySetUp
            else -> error("Сервер не выдал приглашение: $answer")
        }
    }

    /** Takes a consistent copy of the account into [file]; returns its size. */
    suspend fun snapshot(inst: NodeHost.Installed, file: File): Long {
        val cfg = checkNotNull(config()) { "Сервер на этом компьютере не настроен" }
        val answer = runMode(inst, cfg, listOf(SNAPSHOT_FLAG, file.path), "zenmerexSnapshot")
        if ((answer["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            error("Снимок базы не получился: $answer")
        }
        // If the answer has no byte count, the file's size is returned instead.
        return (answer["bytes"] as? JsonPrimitive)?.longOrNull ?: file.length()
    }

    /** Puts the copy back in place of the server database. Only while the server is stopped. */
    suspend fun restore(inst: NodeHost.Installed, file: File) {
        check(!running) { "Сервер работает — сначала остановить" }
        val cfg = checkNotNull(config()) { "Сервер на этом компьютере не настроен" }
        val answer = runMode(inst, cfg, listOf(RESTORE_FLAG, file.path), "zenmerexRestore")
        if ((answer["ok"] as? JsonPrimitive)?.booleanOrNull != true) {
            error("Снимок базы не вернулся: $answer")
        }
    }

    val hasDatabase get() = File(data, DATABASE).isFile

    /** Starts the server in a special mode and returns its answer. Waits for the finish; does not touch the restart loop. */
    private suspend fun runMode(
        inst: NodeHost.Installed,
        cfg: Config,
        args: List<String>,
        key: String,
        timeoutMs: Long = 180_000,
    ): JsonObject = withContext(Dispatchers.IO) {
        val p = command(inst, cfg, args).start()
        // The mode reads nothing from stdin.
        p.outputStream.close()
        // Both pipes are drained while the mode runs. A child that fills an unread pipe would
        // block and not exit before the timeout.
        val out = async { p.inputStream.bufferedReader().readText() }
        val err = async { p.errorStream.bufferedReader().readText() }
        // Cancellation interrupts the wait.
        if (!runInterruptible { p.waitFor(timeoutMs, TimeUnit.MILLISECONDS) }) {
            // After a forced end the pipes close, so the two readers finish and the scope can
            // return.
            p.destroyForcibly()
            error("Сервер не ответил за ${timeoutMs / 1000} с")
        }
        val text = out.await()
        // stdout may carry other output too; only the last line with our key counts.
        val answer = text.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("{") && "\"$key\"" in it }
            .lastOrNull()
            ?.let { runCatching { (HJson.parseToJsonElement(it) as JsonObject)[key] as? JsonObject }.getOrNull() }
        // exitValue does not throw here because waitFor has already reported the exit.
        answer ?: error(
            "Сервер не ответил (код ${p.exitValue()}): ${err.await().trim().takeLast(400).ifEmpty { "нет вывода" }}",
        )
    }

    /** PID of the relay process while it is alive. */
    val pid: Long? get() = process?.takeIf { it.isAlive }?.pid()

    val running get() = job?.isActive == true

    /** The version running now; it exists only while the server runs. */
    val version: String? get() = if (running) runningVersion else null

    /**
     * Starts the server and watches it. If it exits by itself, it is started
     * again, but not immediately: the pause doubles from [firstPauseMs] up to
     * a minute, and a run that lasted long resets it.
     */
    fun start(scope: CoroutineScope, inst: NodeHost.Installed) {
        if (running) return
        val cfg = checkNotNull(config()) { "Сервер на этом компьютере не настроен" }
        // A version that recently failed to start is not started again.
        val failure = failure()
        if (failure != null && failure.version == inst.version) {
            _state.value = State(Phase.Failed, failure.message, failure.at, inst.version)
            return
        }

        // This is set before the loop starts, so version has a value as soon as running is true.
        runningVersion = inst.version
        job = scope.launch(Dispatchers.IO) {
            var pause = firstPauseMs
            var early = 0
            while (isActive) {
                _state.value = State(Phase.Starting, "Запускаем сервер ${inst.version}", now(), inst.version)
                // This runs before every start, so a relay left by an earlier run does not keep
                // the port busy.
                endStrayRelays()
                logs.mkdirs()
                val started = now()
                val p = try {
                    command(inst, cfg)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(File(logs, "relay-${LocalDate.now()}.log")))
                        .start()
                } catch (e: Exception) {
                    // A process that cannot even be launched is shown as Failed but is retried
                    // with the same growing pause. It never counts toward giving up.
                    _state.value = State(Phase.Failed, "Сервер не запускается: ${e.message}", now(), inst.version)
                    log("relay: does not start: ${e.message}")
                    delay(pause)
                    pause = (pause * 2).coerceAtMost(LAST_PAUSE_MS)
                    continue
                }
                process = p
                // The pid file lets a later host run find and end this process if the host dies
                // without stopping it.
                runCatching { pidFile.writeText(p.pid().toString()) }
                log("relay: ${inst.version} started on ${cfg.url}")

                // Marks the server as running once it answers; a run that answered leaves a mark.
                val watch = launch {
                    // This polls every 500 ms until the first answer or until the process exits,
                    // and stops after the first success.
                    while (isActive && p.isAlive) {
                        if (healthy(cfg)) {
                            _state.value = State(Phase.Running, "Сервер работает", started, inst.version)
                            // The mark makes inUse() true from then on, so this contour is not
                            // given up after that.
                            runCatching { workedFile.writeText("1") }
                            break
                        }
                        delay(HEALTH_POLL_MS)
                    }
                }
                val code = try {
                    runInterruptible { p.waitFor() }
                } catch (e: Throwable) {
                    // Only a cancelled job ends the process here. On any other error it is left
                    // for stop().
                    if (!isActive) p.destroy()
                    throw e
                }
                if (!isActive) p.destroy()
                watch.cancel()
                process = null
                // A stop cancels the job, and no restart follows it.
                if (!isActive) return@launch

                // Exits before the server ever answered count as early ones.
                val wasUp = _state.value.phase == Phase.Running
                // With the 3 s default the pauses go 3, 6, 12, 24, 48, then 60 s for every later
                // exit. A run of more than five minutes starts the row again at 3 s.
                if (now() - started > STABLE_MS) pause = firstPauseMs
                // This counts consecutive exits without an answer, and one run that answered
                // resets it to zero. Failed launches in the catch above never change it.
                early = if (wasUp) 0 else early + 1

                // Give up only while the contour holds nothing worth keeping.
                if (early >= EARLY_EXITS && !inUse()) {
                    val why = lastWords(File(logs, "relay-${LocalDate.now()}.log"))
                    val reason = why?.let { ": $it" } ?: ""
                    val message = "Сервер на этом компьютере не запускается " +
                        "(код $code)$reason — подробности: «Этот компьютер» → «Открыть журнал»"
                    log("relay: ${inst.version} exited $early times before it answered (last code $code); not started again for now")
                    saveFailure(Failure(inst.version, message, now()))
                    _state.value = State(Phase.Failed, message, now(), inst.version)
                    return@launch
                }
                log("relay: exited with $code; again in ${pause / 1000} s")
                _state.value = State(Phase.Restarting, "Сервер остановился (код $code), перезапуск через ${pause / 1000} с", now(), inst.version)
                pauseOrRetry(pause)
                pause = (pause * 2).coerceAtMost(LAST_PAUSE_MS)
            }
        }
    }

    /** The version that recently failed to start, while the failure is younger than [GIVE_UP_FOR_MS]. */
    fun failure(): Failure? =
        runCatching {
            // A missing file or any missing or malformed field yields null. A record older than
            // GIVE_UP_FOR_MS is ignored but stays on disk.
            val o = HJson.parseToJsonElement(failedFile.readText()) as JsonObject
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            Failure(
                version = s("version")!!,
                message = s("message")!!,
                at = (o["at"] as JsonPrimitive).content.toLong(),
            )
        }.getOrNull()?.takeIf { now() - it.at < GIVE_UP_FOR_MS }

    private fun saveFailure(failure: Failure) =
        runCatching {
            writeAtomically(
                failedFile,
                buildJsonObject {
                    put("version", failure.version)
                    put("message", failure.message)
                    put("at", failure.at)
                }.toString(),
            )
        }

    /** The screen asks to try again: the failure is forgotten and the current pause cut short. */
    fun retry() {
        // The retry signal is a file, so the loop sees it on its next 250 ms check, whichever
        // process asks. It is written only if the relay directory exists.
        failedFile.delete()
        if (dir.isDirectory) runCatching { retryFile.writeText("1") }
    }

    /** Waits out the pause, or less if a retry was asked for. */
    private suspend fun pauseOrRetry(pauseMs: Long) {
        val deadline = now() + pauseMs
        while (now() < deadline) {
            // The flag is consumed, so one retry cuts one pause short.
            if (retryFile.isFile) {
                retryFile.delete()
                return
            }
            // This sleeps at most 250 ms and never past the deadline. coerceAtLeast(1) keeps a
            // zero or negative remainder from becoming delay(0).
            delay(250L.coerceAtMost((deadline - now()).coerceAtLeast(1)))
        }
    }

    /** The contour has received an account. */
    fun markAccount() {
        runCatching {
            dir.mkdirs()
            accountFile.writeText("1")
        }
    }

    /**
     * The contour is worth keeping: it has an account, a run of it has worked,
     * or there is a daily copy of its database.
     */
    fun inUse(): Boolean =
        accountFile.isFile || workedFile.isFile ||
            (snapshots.listFiles { f -> f.name.startsWith("daily-") && f.name.endsWith(".sqlite") }?.isNotEmpty() == true)

    /** Forgets the configuration of a contour that never got an account. */
    fun forget() {
        configFile.delete()
        failedFile.delete()
        retryFile.delete()
        log("relay: the contour that never got its account is forgotten")
    }

    /** The last error the server wrote to [file], or else its last line. */
    internal fun lastWords(file: File): String? =
        runCatching {
            val lines = file.readLines()
                .takeLast(200).map(String::trim).filter(String::isNotEmpty)
            // the last line logged at error or fatal level
            val fatal = lines.lastOrNull { """"level":\s*(50|60)""".toRegex().containsMatchIn(it) }
            // The msg or message value is taken only when it has no quote and is at most 300
            // characters; otherwise the last line stands in. Either way the answer is cut to 200
            // characters, and an unreadable file gives null.
            fatal?.let { """"(?:msg|message)":\s*"([^"]{1,300})"""".toRegex().find(it)?.groupValues?.get(1) }
                ?: lines.lastOrNull()
        }.getOrNull()?.take(200)

    suspend fun stop() {
        // Cancelling the job interrupts its wait; the process itself is ended here.
        val j = job
        // job is cleared before cancelling, so running reports false at once.
        job = null
        j?.cancel()
        withContext(Dispatchers.IO) {
            process?.let { p ->
                p.destroy()
                // A polite end gets ten seconds, then a forced end gets five more.
                if (!p.waitFor(10, TimeUnit.SECONDS)) p.destroyForcibly().waitFor(5, TimeUnit.SECONDS)
            }
        }
        // The join comes after the process is gone, since the loop is waiting on that process.
        j?.join()
        process = null
        pidFile.delete()
        runningVersion = null
        _state.value = State(Phase.Off, since = now())
        log("relay: stopped")
    }

    fun healthy(cfg: Config? = config()): Boolean {
        if (cfg == null) return false
        return try {
            // Proxy.NO_PROXY keeps a system proxy from taking the loopback request. Any connection
            // error, or a code other than 200, reads as not healthy.
            val c = URI("${cfg.url}/health").toURL().openConnection(Proxy.NO_PROXY) as HttpURLConnection
            c.connectTimeout = 2000
            c.readTimeout = 3000
            try {
                c.responseCode == 200
            } finally {
                c.disconnect()
            }
        } catch (_: Throwable) {
            false
        }
    }

    /** Waits until the server answers, the time runs out or the server is stopped. */
    suspend fun awaitHealthy(timeoutMs: Long = 90_000): Boolean {
        val deadline = now() + timeoutMs
        while (now() < deadline) {
            if (_state.value.phase == Phase.Running) return true
            // Health is checked before running, so a server already answering counts even when
            // this host's job is not active.
            if (withContext(Dispatchers.IO) { healthy() }) {
                // Only Starting is promoted, keeping its since and version. Restarting and Failed
                // are left as they are.
                _state.value.takeIf { it.phase == Phase.Starting }?.let {
                    _state.value = State(Phase.Running, "Сервер работает", it.since, it.version)
                }
                return true
            }
            if (!running) return false
            delay(HEALTH_POLL_MS)
        }
        return false
    }

    /** Ends relays of this root left behind by an earlier run. */
    private fun endStrayRelays() {
        val mine = process?.pid()
        // The pid from the file is ended only if that process still runs a command under this
        // root, so a pid reused by an unrelated program is left alone.
        pidFile.takeIf { it.isFile }?.readText()?.trim()?.toLongOrNull()
            ?.takeIf { mine == null || it != mine }
            ?.let { pid ->
                ProcessHandle.of(pid).ifPresent { h ->
                    val command = h.info().command().orElse("")
                    if (h.isAlive && command.startsWith(root.absolutePath)) {
                        h.destroyForcibly()
                        log("relay: ended the relay left behind (pid $pid)")
                    }
                }
            }
        if (!windows) return

        // On Windows also look for node processes that run the entry from this root.
        val path = root.absolutePath.replace("'", "''")
        val script = "Get-CimInstance Win32_Process -Filter \"Name='node.exe'\" | Where-Object { \$_.CommandLine -like '*" +
            path + "*' -and \$_.CommandLine -like '*main.light.js*' } | ForEach-Object { \$_.ProcessId }"
        val pids = runCatching {
            val p = ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
                .redirectErrorStream(true)
                .start()
            val out = p.inputStream.bufferedReader().readText()
            p.waitFor(30, TimeUnit.SECONDS)
            // Only lines that parse as numbers are taken. On any failure the list is empty and
            // nothing is ended.
            out.lines().mapNotNull { it.trim().toLongOrNull() }
        }.getOrDefault(emptyList())
        for (pid in pids) {
            if (mine == null || pid != mine) {
                ProcessHandle.of(pid).ifPresent { h ->
                    h.destroyForcibly()
                    log("relay: ended a relay left behind (pid $pid)")
                }
            }
        }
    }

    fun runState(): RunState =
        runCatching {
            // A missing or unreadable state file means no version has run yet. accepted is taken
            // as true when it is absent.
            val o = HJson.parseToJsonElement(stateFile.readText()) as JsonObject
            fun s(k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            RunState(
                version = s("version"),
                from = s("from"),
                snapshot = s("snapshot"),
                accepted = (o["accepted"] as? JsonPrimitive)?.booleanOrNull ?: true,
            )
        }.getOrDefault(RunState())

    private fun saveRunState(s: RunState) {
        writeAtomically(
            stateFile,
            buildJsonObject {
                s.version?.let { put("version", it) }
                s.from?.let { put("from", it) }
                s.snapshot?.let { put("snapshot", it) }
                put("accepted", s.accepted)
            }.toString(),
        )
    }

    /**
     * Before a new version runs on the database, a copy is taken. Coming back
     * to the version the copy was taken before, while the newer one was not
     * accepted, puts that copy back.
     */
    suspend fun prepare(inst: NodeHost.Installed) {
        val s = runState()
        val last = s.version
        // If the database is already on this version, no copy is taken.
        if (last == inst.version) return
        if (last != null && hasDatabase) {
            val copy = s.snapshot?.let { File(snapshots, it) }
            // Example: the state says 1.2 came from 1.1 with copy before-1.2-…, and 1.2 is not
            // accepted. Preparing 1.1 then restores that copy and records plain 1.1. restore()
            // refuses while the server runs, so prepare has to run with the server stopped
            // whenever this branch can be taken.
            if (s.from == inst.version && !s.accepted && copy != null && copy.isFile) {
                restore(inst, copy)
                log("relay: back on ${inst.version} — the database is as it was before $last")
                saveRunState(RunState(inst.version))
                return
            }
            // The remainder of the millisecond clock keeps copies taken on the same day apart.
            val name = "before-${inst.version}-${LocalDate.now()}-${now() % 100000}.sqlite"
            val bytes = snapshot(inst, File(snapshots, name))
            log("relay: copied the database before ${inst.version} ($bytes bytes)")
            // The state is written only after the copy succeeded. If snapshot throws, the old
            // state stays and the next prepare tries again.
            saveRunState(RunState(inst.version, last, name, false))
            prune("before-", KEEP_BEFORE)
            return
        }
        // On a first run, or with no database yet, there is nothing to copy, and the version is
        // simply recorded as accepted.
        saveRunState(RunState(inst.version))
    }

    /** The version has proved itself: there is no way back to the copy taken before it. */
    fun accept(version: String) {
        val s = runState()
        // Only the version the pending copy belongs to can be accepted, and only once.
        if (s.version == version && !s.accepted) {
            saveRunState(s.copy(accepted = true))
            log("relay: $version kept")
        }
    }

    /** One copy a day while the server runs; checked at most once an hour. */
    suspend fun dailySnapshot(inst: NodeHost.Installed) {
        if (_state.value.phase != Phase.Running || now() - lastDaily < 3_600_000L) return
        // The hour counts from the attempt, so a failed copy is also retried no sooner than an
        // hour later. lastDaily lives only in memory, so the first call after the host starts
        // checks at once.
        lastDaily = now()
        val name = "daily-${LocalDate.now()}.sqlite"
        // Only one daily copy is taken per calendar date, and the name carries that date.
        if (File(snapshots, name).isFile) return
        runCatching { snapshot(inst, File(snapshots, name)) }
            .onSuccess {
                log("relay: daily copy $name ($it bytes)")
                prune("daily-", KEEP_DAILY)
            }
            .onFailure { log("relay: daily copy failed: ${it.message}") }
    }

    /** Keeps the newest [keep] copies with this prefix. */
    private fun prune(prefix: String, keep: Int) {
        (snapshots.listFiles { f -> f.name.startsWith(prefix) && f.name.endsWith(".sqlite") } ?: emptyArray())
            .sortedByDescending { it.lastModified() }
            .drop(keep)
            .forEach { it.delete() }
    }

    // The probe starts at an offset taken from the node id, so the same id tends to land on the
    // same port. For example, two leading digest bytes 0x12 0x34 read as 4660, and 4660 % 1000 =
    // 660, so 41660 is tried first, then 41661 and on, wrapping from 41999 to 41000. If all 1000
    // ports are taken, it throws.
    private fun freePort(nodeId: String): Int {
        val start = (
            ((
                MessageDigest.getInstance("SHA-256")
                    .digest(nodeId.toByteArray()).let { (it[0].toInt() and 0xff shl 8) or (it[1].toInt() and 0xff) }
                ) % PORT_SPAN
            )
        )
        for (i in 0 until PORT_SPAN) {
            val port = PORT_BASE + (start + i) % PORT_SPAN
            if (
                runCatching {
                    // The socket is bound only to test the port and is closed at once. A port that
                    // cannot be bound on loopback is skipped.
                    ServerSocket().use { it.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port)); true }
                }.getOrDefault(false)
            ) {
                return port
            }
        }
        error("Нет свободного порта для сервера")
    }

    /** A path from the build description, or the default one, inside the relay bundle. */
    private fun commandPath(relay: File, inputs: JsonObject?, key: String, fallback: String): String =
        File(relay, ((inputs?.get(key)) as? JsonPrimitive)?.contentOrNull ?: fallback).path

    companion object {
        const val RELAY_DIR = "relay"

        /** Entry script of the server inside the relay bundle. */
        const val ENTRY = "apps/server/dist/runtime/main.light.js"

        /** File name of the account database. */
        const val DATABASE = "happier-server-light.sqlite"

        /** Connection parameters appended to DATABASE_URL. */
        private const val SQLITE_PARAMS = "socket_timeout=30&connection_limit=1"

        /** Server mode that does not serve but prints the first invite to stdout. */
        const val FIRST_INVITE_FLAG = "--zenmerex-first-invite"

        /** Server mode that writes a consistent copy of the account. */
        const val SNAPSHOT_FLAG = "--zenmerex-snapshot"

        /** Server mode that puts a copy of the account back. */
        const val RESTORE_FLAG = "--zenmerex-restore"

        /** Where bug reports go. */
        const val REPORTS_URL = "https://feedback.example/inbox"

        /** Heap limit of the server process. */
        const val HEAP_MB = 512

        /** Ports of the contours start here; the offset comes from the node id. */
        private const val PORT_BASE = 41000

        private const val PORT_SPAN = 1000

        /** Public address of the contour with this node id. */
        fun publicUrlOf(nodeId: String) = "https://$nodeId.node.zenmerex"

        // How many copies of each kind are kept.
        private const val KEEP_BEFORE = 3

        private const val KEEP_DAILY = 3

        private const val HEALTH_POLL_MS = 500L

        /** First and longest restart pause. */
        private const val FIRST_PAUSE_MS = 3_000L

        private const val LAST_PAUSE_MS = 60_000L

        /** A run this long resets the restart pause. */
        private const val STABLE_MS = 5 * 60_000L

        /** Exits before the first answer after which the host stops restarting the server. */
        const val EARLY_EXITS = 4

        /** How long a failed version stays given up. */
        const val GIVE_UP_FOR_MS = 60L * 60_000
    }
}
