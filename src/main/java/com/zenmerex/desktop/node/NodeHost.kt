package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.platform.PlatformInfo
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.URI
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.LocalDate
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Hosts the ZenmeRex Node CLI on this computer.
 *
 * One folder per version: versions/<version>/. The file current names the active one;
 * switching back is rewriting that one line, so a version still on disk never needs
 * fetching again.
 */
class NodeHost(
    val root: File,
    private val windows: Boolean = PlatformInfo.isWindows,
    private val log: (String) -> Unit = { },
    val cliHome: File = File(System.getProperty("user.home"), ".happier"),
    val workHome: File = File(System.getProperty("user.home")),
) {
    data class Installed(val version: String, val dir: File)

    enum class Phase { Off, Linking, Starting, Running, Restarting, Failed }

    // since is in epoch milliseconds. For Running it is the moment the process was launched.
    data class State(
        val phase: Phase = Phase.Off,
        val message: String? = null,
        val since: Long = 0,
    )

    class Ran(val code: Int, val out: String, val err: String)

    val versions = File(root, "versions")

    /** The working directory and HAPPIER_HOME of every CLI process (see [command]). */
    val home = File(root, "home")

    /** Where the daemon's output is appended, one file per day. */
    val logs = File(root, "logs")
    private val current = File(root, "current")

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * Version directories whose removal failed and that have already been reported,
     * so later sweeps do not repeat the same line.
     */
    private val heldVersions = ConcurrentHashMap.newKeySet<String>()

    /** Where this computer's tunnel keys are kept. */
    val identityFile = File(root, "tunnel/identity.json")

    /** The route the CLI dials; every change is written to [ROUTE_FILE] in [root]. */
    @Volatile
    var apiServer: String? = null
        set(value) {
            field = value
            // Every assignment rewrites the file, even when the value is unchanged.
            writeRoute(value)
        }

    private var job: Job? = null

    /** The running daemon process, to find its log by pid and to end it. */
    @Volatile
    private var process: Process? = null

    /** First pause before restarting the daemon, and the ceiling the pause doubles up to. */
    private val takeoverPause = 3_000L
    private val takeoverPauseMax = 60_000L

    /** A daemon run shorter than this counts as a crash. */
    private val takeoverStableMs = 300_000L

    /** How many times in a row another daemon of this computer is ended before giving up. */
    private val takeoverTries = 3

    /** Pause between looks once another daemon could not be ended. */
    private val takeoverPauseOther = 600_000L

    /** Set while handing over, so the watchdog does not destroy the daemon when it is cancelled. */
    @Volatile
    private var handingOver = false

    /** The version of the daemon that is running now. */
    @Volatile
    var daemonVersion: String? = null
        private set

    // The daemon log in cliHome/logs that is followed for connection lines, how far it
    // has been read, and the last state read from it.
    private var watchedLog: File? = null
    private var watchedOffset = 0L
    private var watchedConnected: Boolean? = null

    val running: Boolean get() = job?.isActive == true

    /** The pid of the daemon process while it is alive. */
    val daemonPid: Long?
        get() = process?.let { if (it.isAlive) it.pid() else null }

    private val runtimePath get() = runtimePathOf(windows)

    /** The active version that is still fully present on disk, or null. */
    fun installed(): Installed? {
        if (!current.isFile) return null
        val id = current.readText().trim()
        if (id.isEmpty()) return null
        val dir = File(versions, id)
        // A version counts as installed only while both its entry point and its runtime are files.
        if (!File(dir, ENTRY).isFile) return null
        if (!runtime(dir).isFile) return null
        return Installed(id, dir)
    }

    /** Back to a version that is still on disk; nothing is fetched. */
    fun use(version: String): Installed? {
        val dir = File(versions, version)
        if (!File(dir, ENTRY).isFile) return null
        if (!runtime(dir).isFile) return null
        // Switching writes only the version id, with no newline; installed() trims it anyway.
        current.writeText(version)
        log("node: back to $version")
        return Installed(version, dir)
    }

    /** Removes every version directory not named in [keep]. */
    fun removeVersionsExcept(keep: Set<String>) {
        // A missing or unreadable versions folder means nothing to remove.
        val dirs = versions.listFiles { f -> f.isDirectory && f.name !in keep } ?: return
        dirs.forEach {
            // A successful removal clears the reported mark, so a later failure is reported again.
            if (it.deleteRecursively()) {
                heldVersions.remove(it.name)
                log("node: removed ${it.name}")
            } else if (heldVersions.add(it.name)) {
                // Reported once, naming a file that is still there as a hint of what holds it.
                val held = it.walkBottomUp().firstOrNull { f -> f.isFile }
                    ?.relativeTo(it)?.path
                val suffix = if (held != null) ": $held is in use" else ""
                log("node: could not remove ${it.name} yet$suffix; trying again later")
            }
        }
    }

    /**
     * Unpacks a ZenmeRex build zip into versions/<id>, through a .part folder so a
     * failure leaves no half version behind. [makeCurrent] false installs without
     * switching to it. [progress] gets (done, total) as each file lands.
     */
    fun install(
        zip: File,
        makeCurrent: Boolean = true,
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Installed = ZipFile(zip).use { z ->
        val entries = z.entries().toList()

        // The build record nearest the root marks where the package starts inside the zip.
        val build = entries.asSequence()
            .filterNot { it.isDirectory }
            .filter { nameOf(it).substringAfterLast('/') == BUILD_INFO }
            .minByOrNull { nameOf(it).count { c -> c == '/' } }
            ?: error("В архиве нет $BUILD_INFO — это не файл ZenmeRex для компьютера " +
                    "(${describe(entries.map { nameOf(it) })})")
        // The path in front of the build record is stripped from every entry. For example,
        // "build/ZENMEREX-BUILD.json" gives the prefix "build/", so
        // "build/package-dist/index.mjs" lands at package-dist/index.mjs.
        val prefix = nameOf(build).removeSuffix(BUILD_INFO)
        val info = HJson.parseToJsonElement(z.getInputStream(build).bufferedReader().readText()) as JsonObject
        val id = info.str("versionId") ?: error("В $BUILD_INFO нет versionId")
        // The id becomes a folder name, so it must not be able to point anywhere else.
        require(VERSION_ID.matches(id)) { "Странный номер версии: $id" }
        val platform = info.str("platform")
        if (windows && platform != null && !platform.startsWith("win32")) {
            error("Это сборка для $platform, а не для Windows")
        }

        val target = File(versions, id)
        // A version whose entry point is already present is not unpacked again; at most it is made
        // current.
        if (!File(target, ENTRY).isFile) {
            val part = File(versions, "$id.part")
            // A .part left by an earlier failed install is cleared first.
            part.deleteRecursively()
            part.mkdirs()
            // A damaged archive must not write outside the version's folder.
            val base = part.canonicalPath + File.separator
            val writes = entries.mapNotNull { e ->
                val name = nameOf(e)
                if (!name.startsWith(prefix)) return@mapNotNull null
                val rel = name.removePrefix(prefix)
                if (rel.isEmpty()) return@mapNotNull null
                val out = File(part, rel).canonicalFile
                require(out.path.startsWith(base)) { "Архив пишет за пределы своей папки: ${e.name}" }
                if (e.isDirectory || rel.endsWith("/")) {
                    out.mkdirs()
                    null
                } else {
                    e to out
                }
            }
            // Parent folders are made up front, so the parallel unpack only writes files.
            writes.mapTo(HashSet()) { (_, out) -> out.parentFile }.forEach { it.mkdirs() }
            unpack(z, writes, progress)
            // Java's ZipFile does not restore file modes, so the runtime is marked executable
            // here.
            if (!windows) runtime(part).setExecutable(true)
            val missing = listOf(ENTRY, runtimePath).filterNot { File(part, it).isFile }
            require(missing.isEmpty()) {
                "В архиве нет ${missing.joinToString(" и ")} (${describe(entries.map { nameOf(it) })})"
            }
            // Whatever sits at the target without an entry point is removed, so the rename has a
            // free name to move to.
            target.deleteRecursively()
            check(part.renameTo(target)) { "Не удалось переложить ${part.name} в ${target.name}" }
        }
        if (makeCurrent) current.writeText(id)
        log("node: installed $id" + if (makeCurrent) "" else " (not current yet)")
        Installed(id, target)
    }

    /** Unpacks the entries in parallel, each from its own stream of the zip. */
    private fun unpack(
        z: ZipFile,
        files: List<Pair<ZipEntry, File>>,
        progress: (Int, Int) -> Unit,
    ) {
        val total = files.size
        progress(0, total)
        if (total == 0) return
        val done = AtomicInteger()
        // There are never more threads than files: 3 files use 3 threads, 100 files use 8.
        val pool = Executors.newFixedThreadPool(minOf(UNPACK_THREADS, total))
        try {
            val jobs = files.map { (e, out) ->
                pool.submit {
                    z.getInputStream(e).use { input ->
                        FileOutputStream(out).buffered(65_536).use { input.copyTo(it, 65_536) }
                    }
                    // progress is called from the pool threads, concurrently and in the order the
                    // files finish.
                    progress(done.incrementAndGet(), total)
                }
            }
            // Rethrow the original failure rather than its ExecutionException wrapper.
            jobs.forEach {
                try {
                    it.get()
                } catch (e: ExecutionException) {
                    throw e.cause ?: e
                }
            }
        } finally {
            // On a failure the remaining tasks are interrupted. The half-filled .part stays until
            // the next install clears it.
            pool.shutdownNow()
        }
    }

    private fun describe(names: List<String>): String =
        "в архиве ${names.size} файлов: ${names.take(4).joinToString(", ")}" +
            if (names.size > 4) ", …" else ""

    private fun runtime(dir: File): File = runtimeOf(dir, windows)

    // Backslashes become slashes and leading slashes are dropped, so Windows-made archives match
    // the same prefix.
    private fun nameOf(e: ZipEntry): String = e.name.replace('\\', '/').trimStart('/')

    /** This computer's tunnel node id, created through the version's identity.mjs if there is none yet. */
    suspend fun nodeId(inst: Installed): String = withContext(Dispatchers.IO) {
        existingNodeId()?.let { return@withContext it }
        val module = File(inst.dir, "zenmerex-tunnel/identity.mjs")
        require(module.isFile) { "В этой версии ZenmeRex нет zenmerex-tunnel/identity.mjs" }
        val script =
            "import(process.argv[1]).then((m) => { m.loadOrCreateIdentity(process.argv[2]); " +
                "console.log('identity ready'); })"
        val p = ProcessBuilder(
            runtime(inst.dir).path,
            "-e",
            script,
            module.toPath().toUri().toString(),
            identityFile.path,
        ).redirectErrorStream(true).start()
        // Standard input is closed so the child sees end of input at once.
        p.outputStream.close()
        // Output is read to its end before waiting, so the child cannot block on a full pipe. The
        // minute counts only from that point.
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(60, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            error("Компьютер не получил свой ключ за минуту")
        }
        // Success is judged by a valid id in the identity file, not by the exit code.
        existingNodeId() ?: error("Компьютер не получил свой ключ: ${tail(out)}")
    }

    /** The node id kept in [identityFile], if it holds a valid one. */
    fun existingNodeId(): String? = runCatching {
        (HJson.parseToJsonElement(identityFile.readText()) as JsonObject)["nodeId"]
            ?.let { (it as? JsonPrimitive)?.contentOrNull }
    }.getOrNull()?.takeIf { it.matches(Regex("[a-z2-7]{26}")) }

    /**
     * Replaces the route file through a rename, so a reader sees either the old
     * route or the new one. Failures are only logged.
     */
    private fun writeRoute(via: String?) {
        runCatching {
            val f = File(root, ROUTE_FILE)
            if (via == null) {
                // No route means no file, rather than an empty one.
                f.delete()
                return
            }
            val tmp = File(root, "$ROUTE_FILE.tmp")
            tmp.writeText(
                buildJsonObject {
                    put("via", JsonPrimitive(via))
                }.toString(),
            )
            Files.move(
                tmp.toPath(), f.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        }.onFailure { log("node: cli-route.json not written: ${it::class.simpleName}") }
    }

    /** The CLI process of [inst] with [args], its working directory and environment. */
    fun command(inst: Installed, args: List<String>, server: String?): ProcessBuilder {
        home.mkdirs()
        val cmd = listOf(runtime(inst.dir).path, File(inst.dir, ENTRY).path) + args
        val pb = ProcessBuilder(cmd).directory(home)
        val env = pb.environment()
        if (windows) {
            // On Windows the environment is composed from scratch rather than inherited.
            val relayHosts = listOfNotNull(server, apiServer)
                .mapNotNull { runCatching { URI(it).host }.getOrNull() }
            val whole = WindowsEnvironment.forDaemon(runtime(inst.dir).parentFile, relayHosts)
            env.clear()
            env.putAll(whole)
        }
        env["HAPPIER_HOME"] = home.path
        env["HAPPIER_HOME_DIR"] = cliHome.path
        env["ZENMEREX_WORK_HOME"] = workHome.path
        env["ZENMEREX_SECURITY_DIR"] = RemoteAccess.dir(root).path
        val via = apiServer
        if (server != null) {
            if (via != null) {
                // The CLI dials the route; the server stays its public address.
                env["HAPPIER_SERVER_URL"] = via
                env["HAPPIER_PUBLIC_SERVER_URL"] = server
            } else {
                env["HAPPIER_SERVER_URL"] = server
                // Without a route, a public address inherited from this process's environment is
                // removed.
                env.remove("HAPPIER_PUBLIC_SERVER_URL")
            }
            env["HAPPIER_WEBAPP_URL"] = server
        }
        env["NO_COLOR"] = "1"
        env["FORCE_COLOR"] = "0"
        return pb
    }

    /** Runs the CLI to its end and collects stdout and stderr; the process is killed on timeout or failure. */
    suspend fun run(inst: Installed, args: List<String>, server: String?, timeoutMs: Long = 60_000): Ran =
        withContext(Dispatchers.IO) {
            val p = command(inst, args, server).start()
            try {
                p.outputStream.close()
                // Both streams are drained at the same time while waiting, so neither pipe can
                // fill and stall the CLI.
                val out = async { p.inputStream.bufferedReader().readText() }
                val err = async { p.errorStream.bufferedReader().readText() }
                // runInterruptible lets cancelling the caller interrupt the wait. The finally
                // block then kills the process.
                val done = runInterruptible { p.waitFor(timeoutMs, TimeUnit.MILLISECONDS) }
                if (!done) error("ZenmeRex не ответил за ${timeoutMs / 1000} с: ${args.joinToString(" ")}")
                // exitValue is read only after waitFor reported the end.
                Ran(p.exitValue(), out.await(), err.await())
            } finally {
                if (p.isAlive) p.destroyForcibly()
            }
        }

    /** Runs --version and returns how long it took, in milliseconds. */
    suspend fun warm(inst: Installed, timeoutMs: Long): Long {
        val t0 = System.nanoTime()
        val r = run(inst, listOf("--version"), null, timeoutMs)
        if (r.code != 0) error("--version ended with ${r.code}: ${tail(r.err)}")
        // Nanoseconds become milliseconds: 1,500,000,000 ns gives 1500.
        return (System.nanoTime() - t0) / 1_000_000
    }

    /** Whether the CLI is signed in on [server]. */
    suspend fun linked(inst: Installed, server: String): Boolean {
        val r = run(inst, listOf("auth", "status", "--json"), server)
        // Output without any JSON object line counts as not signed in.
        val status = lastJson(r.out) ?: return false
        if ((status["ok"] as? JsonPrimitive)?.booleanOrNull != true) return false
        val data = status["data"] as? JsonObject
        return (data?.get("authenticated") as? JsonPrimitive)?.booleanOrNull == true
    }

    /**
     * Links this computer to the account: the CLI asks for a sign-in, [approve]
     * receives its decoded public key, then the CLI waits for the approval.
     * Returns the machine id, or an empty string if none is given.
     */
    suspend fun link(
        inst: Installed,
        server: String,
        approve: suspend (box: ByteArray) -> Unit,
    ): String {
        _state.value = State(Phase.Linking, "Подключаем компьютер к аккаунту", System.currentTimeMillis())
        try {
            val req = run(inst, listOf("auth", "request", "--json"), server)
            val pending = lastJson(req.out)
                ?: error("ZenmeRex не смог начать вход: ${tail(req.err)}")
            val publicKey = pending.str("publicKey") ?: error("Ответ ZenmeRex неполный")
            approve(B64.dec(publicKey))
            // Approval may take up to 3 minutes, longer than the default minute.
            val w = run(inst, listOf("auth", "wait", "--public-key", publicKey, "--json"), server, 180_000)
            val r = lastJson(w.out) ?: error("Вход не подтвердился: ${tail(w.err)}")
            if ((r["success"] as? JsonPrimitive)?.booleanOrNull != true) error("Ключи не приняты: ${tail(w.err)}")
            log("node: linked to $server")
            _state.value = State(Phase.Off, since = System.currentTimeMillis())
            // A missing machine id becomes an empty string, not an error.
            return r.str("machineId") ?: ""
        } catch (e: Exception) {
            _state.value = State(Phase.Failed, e.message ?: "Не удалось подключить компьютер", System.currentTimeMillis())
            // The failed state is kept for display, and the error still reaches the caller.
            throw e
        }
    }

    /** Runs the daemon under a watchdog that restarts it with a growing pause. */
    fun start(scope: CoroutineScope, inst: Installed, server: String) {
        // A second start while the watchdog runs is ignored, even for another version.
        if (job?.isActive == true) return
        daemonVersion = inst.version
        job = scope.launch(Dispatchers.IO) {
            var backoff = takeoverPause
            var takenOverAt = 0L
            var takeovers = 0
            while (isActive) {
                _state.value = State(
                    Phase.Starting,
                    "Запускаем службу ZenmeRex ${inst.version}",
                    System.currentTimeMillis(),
                )
                // On Windows stray daemons are only looked for after a takeover.
                if (!windows || takeovers > 0) endStrayDaemons()
                logs.mkdirs()
                val daemonLog = File(logs, "daemon-${LocalDate.now()}.log")
                val started = System.currentTimeMillis()
                val p = try {
                    command(inst, listOf("daemon", "start-sync", "--takeover"), server)
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(daemonLog))
                        .start()
                } catch (e: Exception) {
                    _state.value = State(Phase.Failed, "Не запускается: ${e.message}", System.currentTimeMillis())
                    log("node: daemon does not start: ${e.message}")
                    delay(backoff)
                    // A launch failure uses the same doubling pause, capped at takeoverPauseMax.
                    backoff = (backoff * 2).coerceAtMost(takeoverPauseMax)
                    continue
                }
                process = p
                _state.value = State(Phase.Running, "Демон работает", started)
                log("node: daemon ${inst.version} started")
                val code = try {
                    runInterruptible { p.waitFor() }
                } finally {
                    // Cancelled outside a handover: the daemon ends with its watchdog.
                    if (!isActive && !handingOver) p.destroy()
                }
                process = null
                // A cancelled watchdog ends here, without restarting and without the restart
                // state.
                if (!isActive) return@launch
                // A run longer than takeoverStableMs (5 minutes) starts the pause again at 3 s.
                if (System.currentTimeMillis() - started > takeoverStableMs) backoff = takeoverPause
                val crashing = System.currentTimeMillis() - started < takeoverStableMs
                if (!crashing) takeovers = 0
                // An early exit with 0 means another daemon of this computer is running.
                if (code == 0 && crashing && takeovers < takeoverTries) {
                    // A takeover within takeoverStableMs of the previous one is a relapse. It
                    // falls through to the normal growing pause instead of restarting at once.
                    val relapse = System.currentTimeMillis() - takenOverAt < takeoverStableMs
                    takenOverAt = System.currentTimeMillis()
                    takeovers++
                    log("node: the daemon ended with 0 — another daemon of this computer runs: ending it, ours starts")
                    try {
                        run(inst, listOf("daemon", "stop"), server, 20_000)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        log("node: daemon stop: ${e.message}")
                    }
                    if (!relapse) {
                        // First takeover in a while: start again right away.
                        backoff = takeoverPause
                        continue
                    }
                } else if (code == 0 && crashing) {
                    if (takeovers == takeoverTries) {
                        log("node: another daemon of this computer runs and could not be ended; looking again every 10 min")
                    }
                    takeovers++
                    backoff = takeoverPauseOther
                }
                log("node: daemon exited with $code; again in ${backoff / 1000} s")
                _state.value = State(
                    Phase.Restarting,
                    "Демон остановился (код $code), перезапуск через ${backoff / 1000} с",
                    System.currentTimeMillis(),
                )
                delay(backoff)
                // The pause doubles up to the ceiling: 3, 6, 12, 24, 48, then 60 s. The 10-minute
                // pause is above the ceiling, so it is never doubled.
                if (backoff < takeoverPauseMax) backoff = (backoff * 2).coerceAtMost(takeoverPauseMax)
            }
        }
    }

    /** Stops the watchdog without destroying the daemon process. */
    suspend fun handOver() {
        // The watchdog reads this flag in its finally block when the cancellation below reaches
        // it.
        handingOver = true
        try {
            job?.cancelAndJoin()
            job = null
            process = null
            daemonVersion = null
            _state.value = State(Phase.Off, null, System.currentTimeMillis())
        } finally {
            handingOver = false
        }
    }

    /**
     * Whether the daemon is connected, read from the connection lines of its log
     * in cliHome/logs, found by its pid. Null while that is not known.
     */
    fun connected(): Boolean? {
        val pid = daemonPid
        if (pid == null) {
            watchedLog = null
            return null
        }
        val dir = File(cliHome, "logs")
        // The remembered log is kept only while its name still carries the current daemon's pid. A
        // new pid picks the newest matching file and reads it from the start.
        val f = watchedLog
            ?.takeIf { it.name.contains("-pid-$pid-daemon") && it.isFile }
            ?: dir.listFiles { g -> g.name.endsWith("-pid-$pid-daemon.log") }
                ?.maxByOrNull { it.lastModified() }
                ?.also {
                    watchedLog = it
                    watchedOffset = 0
                    watchedConnected = null
                }
            ?: return null
        val size = f.length()
        // A log shorter than the offset has been truncated or replaced, so the remembered state no
        // longer applies.
        if (size < watchedOffset) {
            // The log got shorter: read it again from the start.
            watchedOffset = 0
            watchedConnected = null
        }
        if (size > watchedOffset) runCatching {
            RandomAccessFile(f, "r").use { raf ->
                raf.seek(watchedOffset)
                // At most 8 MiB (8L shl 20 = 8,388,608 bytes) is read per call, so a larger
                // backlog is taken over several calls.
                val buf = ByteArray((size - watchedOffset).coerceAtMost(8L shl 20).toInt())
                raf.readFully(buf)
                // Only complete lines; a partial last line is read next time.
                val end = buf.lastIndexOf('\n'.code.toByte())
                if (end >= 0) {
                    buf.decodeToString(0, end).lineSequence().forEach {
                        when {
                            "[API MACHINE] Connected to server" in it -> watchedConnected = true
                            "[API MACHINE] Disconnected from server" in it -> watchedConnected = false
                        }
                    }
                    // The offset moves just past the last newline. For example, 100 new bytes with
                    // the last newline at index 79 advance it by 80, and the 20 bytes after it are
                    // read again next time.
                    watchedOffset += end + 1
                }
            }
        }
        return watchedConnected
    }

    /** Ends leftover daemon processes of this node, except the one running now. */
    private fun endStrayDaemons() {
        endStrayNodeProcesses(
            root, windows, process?.pid(), "daemon start-sync", "a daemon", log,
        )
    }

    /**
     * Ends every process whose executable lies under [versions], with its
     * descendants, except the pids in [keep] and their descendants. Returns how
     * many were ended.
     */
    fun endNodeProcesses(keep: Set<Long> = emptySet()): Int {
        val under = versions.absoluteFile.toPath().normalize()
        val me = ProcessHandle.current().pid()
        // Descendants of the kept pids are spared too. A pid that no longer exists adds nothing.
        val spare = keep + keep.flatMap { pid ->
            ProcessHandle.of(pid).map { it.descendants().map { d -> d.pid() }.toList() }
                .orElse(emptyList())
        }

        // The process of this app is never counted, and a process without a known command is left
        // alone.
        fun ours(h: ProcessHandle): Boolean {
            if (h.pid() == me || h.pid() in spare) return false
            val command = h.info().command().orElse(null) ?: return false
            val path = runCatching { Paths.get(command).toAbsolutePath().normalize() }.getOrNull()
                ?: return false
            // On Windows, paths are compared without case, and the added separator keeps a sibling
            // such as "versions2" out. On other systems, Path.startsWith compares whole name
            // components.
            return if (windows) {
                path.toString().lowercase(Locale.ROOT)
                    .startsWith(under.toString().lowercase(Locale.ROOT) + File.separator)
            } else {
                path.startsWith(under)
            }
        }

        val roots = ProcessHandle.allProcesses().filter { ours(it) }.toList()
        // Descendants go in before their root, so children are ended before their parents.
        val all = LinkedHashMap<Long, ProcessHandle>()
        for (h in roots) {
            for (d in runCatching { h.descendants().toList() }.getOrDefault(emptyList()).asReversed()) {
                if (d.pid() != me && d.pid() !in spare) all.putIfAbsent(d.pid(), d)
            }
            all.putIfAbsent(h.pid(), h)
        }
        var killed = 0
        all.values.forEach { h ->
            if (h.isAlive && h.destroyForcibly()) killed++
        }
        // Every process is signalled first, and only then is each awaited for up to 5 s, so one
        // slow exit does not hold back the rest.
        all.values.forEach { h -> runCatching { h.onExit().get(5, TimeUnit.SECONDS) } }
        if (killed > 0) log("node: ended $killed process(es) of the node")
        return killed
    }

    /** How many sessions are answering a turn now, or null if that cannot be read. */
    suspend fun activeTurns(inst: Installed, server: String): Int? = answeringSessions(inst, server)?.size

    /** Ids of the sessions with an active turn, from daemon list; null if that cannot be read. */
    suspend fun answeringSessions(inst: Installed, server: String): List<String>? {
        if (!running) return null
        val r = try {
            run(inst, listOf("daemon", "list"), server, 30_000)
        } catch (e: Throwable) {
            return null
        }
        if ("No active sessions" in r.out) return emptyList()
        // The list is taken from the first '[' to the last ']' of the output. For example,
        // "Sessions: [{…}] ok" gives "[{…}]".
        val list = r.out.substringAfter('[', "").takeIf { it.isNotEmpty() }
            ?.let { "[$it" }
            ?.let { runCatching { (HJson.parseToJsonElement(it.take(it.lastIndexOf(']') + 1)) as JsonArray) }.getOrNull() }
            ?: return null
        return list.mapNotNull {
            val c = it as? JsonObject ?: return@mapNotNull null
            val turn = (c["activeTurnId"] as? JsonPrimitive)?.contentOrNull
            // A session with an active turn but no id still counts, as "", so activeTurns includes
            // it.
            if (turn.isNullOrBlank()) null else (c["happySessionId"] as? JsonPrimitive)?.contentOrNull ?: ""
        }
    }

    /**
     * Stops the watchdog and the daemon. [polite] asks the CLI to stop it first;
     * [endSessions] also ends the session processes the daemon leaves behind.
     */
    suspend fun stop(inst: Installed?, server: String?, endSessions: Boolean = false, polite: Boolean = true) {
        // The watchdog is stopped as in a handover, so the daemon stays alive for the steps below.
        handingOver = true
        try {
            job?.cancelAndJoin()
        } finally {
            handingOver = false
        }
        job = null
        // Taken before the daemon goes, while its children can still be found under it.
        val sessions = if (endSessions) {
            runCatching {
                process?.toHandle()?.descendants()?.toList()
            }.getOrNull().orEmpty()
        } else {
            emptyList()
        }
        val args = if (endSessions) listOf("daemon", "stop", "--kill-sessions") else listOf("daemon", "stop")
        if (polite && inst != null && server != null) {
            // A failed or timed-out stop request is ignored; the process is ended below either
            // way.
            runCatching { run(inst, args, server, if (endSessions) 45_000 else 20_000) }
        }
        withContext(Dispatchers.IO) {
            process?.let {
                it.destroy()
                // The daemon gets 5 s to exit after a normal destroy before it is killed forcibly.
                if (!it.waitFor(5, TimeUnit.SECONDS)) it.destroyForcibly()
            }
            val left = sessions.filter { it.isAlive }
            // Only session processes still alive after the daemon is gone are killed.
            left.forEach { it.destroyForcibly() }
            if (left.isNotEmpty()) log("node: ended ${left.size} process(es) of the daemon's sessions left behind")
        }
        process = null
        daemonVersion = null
        _state.value = State(Phase.Off, null, System.currentTimeMillis())
        log("node: daemon stopped${if (endSessions) " with its sessions" else ""}")
    }

    companion object {
        /** The route file in [root], see [apiServer]. */
        const val ROUTE_FILE = "cli-route.json"

        /** The CLI entry point inside a version folder. */
        const val ENTRY = "package-dist/index.mjs"

        /** Daemon log lines that mark the connection state, see [connected]. */
        const val CONNECTED = "[API MACHINE] Connected to server"
        const val DISCONNECTED = "[API MACHINE] Disconnected from server"

        /** The build record inside a ZenmeRex zip. */
        const val BUILD_INFO = "ZENMEREX-BUILD.json"

        const val UNPACK_THREADS = 8

        private val VERSION_ID = Regex("[0-9A-Za-z._-]+")

        private fun runtimePathOf(windows: Boolean): String = if (windows) "node/node.exe" else "node/node"

        /** The Node runtime inside a version folder. */
        fun runtimeOf(dir: File, windows: Boolean = PlatformInfo.isWindows): File =
            File(dir, runtimePathOf(windows))

        /** The last line of [out] that parses as a JSON object, or null. */
        fun lastJson(out: String): JsonObject? = out.lineSequence()
            .map { it.trim() }
            .filter { it.startsWith("{") }
            .toList()
            .asReversed()
            .firstNotNullOfOrNull { runCatching { HJson.parseToJsonElement(it) as? JsonObject }.getOrNull() }

        /**
         * A missing key, a null, or a non-primitive value gives null.
         */
        private fun JsonObject.str(key: String): String? = (get(key) as? JsonPrimitive)?.contentOrNull

        /** The last 400 characters of CLI output, for error messages. */
        private fun tail(s: String): String = s.trim().takeLast(400).ifEmpty { "нет вывода" }
    }
}

/**
 * Ends the node.exe processes whose command line contains both the path of [root] and [marker],
 * except the one with pid [mine]. Does nothing unless [windows] is set.
 * Processes are looked up through PowerShell; if that fails, nothing is ended.
 * Each ended process is reported through [log], described as [what].
 */
fun endStrayNodeProcesses(root: File, windows: Boolean, mine: Long?, marker: String, what: String, log: (String) -> Unit) {
    if (!windows) return
    val pids =
        runCatching {
            val ps =
                ProcessBuilder("powershell.exe", "-NoProfile", "-NonInteractive", "-Command",
                    "Get-CimInstance Win32_Process -Filter \"Name='node.exe'\" | " +
                        "Where-Object { \$_.CommandLine -like '*" + root.absolutePath.replace("'", "''") + "*' -and \$_.CommandLine -like '*" + marker.replace("'", "''") + "*' } | ForEach-Object { \$_.ProcessId }")
                    .redirectErrorStream(true).start()
            // The output is read to the end before waiting, so a full pipe cannot stall
            // PowerShell; the 30-second limit applies only after output closes.
            val out = ps.inputStream.bufferedReader().readText(); ps.waitFor(30, TimeUnit.SECONDS)
            // Error text merged into the output is dropped here, because only lines that parse as
            // numbers are kept.
            out.lines().mapNotNull { it.trim().toLongOrNull() }
        }.getOrElse { emptyList() }
    pids.forEach { pid ->
        if (mine != null && pid == mine) return@forEach
        // A process that exits after listing is skipped without a log line.
        ProcessHandle.of(pid).ifPresent { h -> h.destroyForcibly(); log("node: ended $what left behind (pid $pid)") }
    }
}
