/*
 * Drives updates of a locally installed node. A periodic tick watches whether the running version
 * stays on line, judges a version on trial as working or rolls it back, and starts a coroutine job
 * when a check or update request file appears in the host root. The job reads the update channel
 * and then either downloads, installs, warms up and switches to a new version, or goes back to the
 * version recorded before it, first waiting for a link and for the node to be quiet. All progress
 * lives in one State value: save changes it under a lock and mirrors it to node-update.json, and
 * tick reloads it from the file when no job runs, so a restart resumes a trial where it was. tick
 * must keep being called, because the job's waits read on-line times that only tick updates, and a
 * started trial is judged only in tick. The companion functions work on a root directory alone,
 * without an updater instance.
 */
package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.zenmerex.app.core.update.UpdateErrors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import com.zenmerex.app.core.update.NodeModules
import kotlinx.coroutines.delay
import com.zenmerex.app.core.update.NodeUpdateView
import com.zenmerex.app.core.update.NodeUpdateState
import com.zenmerex.app.core.crypto.HJson
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObjectBuilder

/**
 * Обновляет node ZenmeRex по каналу обновлений и умеет вернуть прежнюю версию.
 */
class NodeUpdater(
    private val host: NodeHost,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = { println(it) },
    private val fetch: suspend () -> UpdateChannel.Manifest = { UpdateChannel.fetch() },
    private val download: (suspend (UpdateChannel.Entry, File, (Long, Long) -> Unit) -> File)? = null,
    private val now: () -> Long = System::currentTimeMillis,
    private val healthyMs: Long = HEALTHY_MS,
    private val trialMs: Long = TRIAL_MS,
    private val sickMs: Long = 900_000L,
    private val retryMs: Long = RETRY_SOON_MS,
    private val onLine: () -> Boolean? = { host.connected() },
    /** Версия, которая сейчас работает: у демона, а если он молчит — установленная. */
    private val running: () -> String? = { host.daemonVersion ?: host.installed()?.version },
    private val onWorks: (String) -> Unit = {},
    private val fits: (NodeHost.Installed) -> String? = { null },
    private val busy: suspend () -> Boolean = { false },
    private val answering: suspend () -> List<String> = { emptyList() },
    private val downloads: suspend () -> Long? = { null },
    private val reachable: suspend () -> Boolean? = { true },
    private val stallMs: Long = 600_000L,
    private val linkWaitMs: Long = 900_000L,
    private val busyPollMs: Long = 60_000L,
    private val ownServer: () -> Boolean = { false },
) {
    // Persisted state: read at construction and by tick, written by save.
    private val file = File(host.root, FILE)
    // Marker file whose presence asks tick to read the channel once; its text is never read.
    private val checkRequest = File(host.root, CHECK_REQUEST)
    // Request file holding space-separated words: force, retry, back, or now when none is set. Its
    // presence asks for an update, and its modification time is compared with State.takenAt and
    // checked against the 10-minute and 24-hour limits.
    private val updateNow = File(host.root, UPDATE_NOW)

    // The single background job for channel reads and updates; tick launches none while it is
    // active, so at most one runs from here.
    private var job: Job? = null
    // Earliest time a failed request is tried again. The initial 0 lets the first request go at
    // once, and a request file newer than takenAt bypasses the wait.
    private var retryAt = 0L
    // Time of the first tick. Trial deadlines count from the later of this and the trial start, so
    // a restart gives a trial a full new window.
    private var watchingSince: Long? = null
    // When the node last came on line without a break. It is null while off line or after a pid or
    // version change, and healthy reads it.
    private var onLineSince: Long? = null
    // Starts at construction, so the node counts as off line from the start until a tick sees it
    // served; waitForLink compares it with sickMs.
    private var offLineSince: Long? = now()
    // Daemon pid and running version seen at the last tick; a change in either resets the on-line
    // counters.
    private var watchedPid: Long? = null
    private var watchedRunning: String? = null

    /** Сохранённое состояние обновления; при отсутствии файла — пустое. */
    @Volatile
    var state: State = read(host.root) ?: State()
        private set

    // Guards save and the reload in tick; save runs its change function while holding it.
    private val lock = Any()
    // On-line time summed in capped steps while the version on trial is installed and running.
    // Unlike onLineSince it survives short drops, and reaching healthyMs also ends the trial as
    // working.
    private var trialOnLineMs = 0L
    // Time of the previous tick, used for the step length; it is null before the first tick, which
    // therefore counts a step of 0.
    private var lastTickAt: Long? = null

    // Set only by the reach job, when the network check answers false, and read and cleared by
    // tick; it decides whether a failed trial is held for the network.
    @Volatile
    private var trialUnreached = false
    // The running network check, kept so that only one is in flight.
    private var reachJob: Job? = null
    // Start time of the last network check; with REACH_EVERY_MS, 30 000 ms, it spaces checks
    // apart.
    private var reachAskedAt = 0L
    // Background removal of old version directories; removeOld starts no second one while this
    // runs.
    private var removing: Job? = null

    // Applies change to the current state and stores the result both in memory and in
    // node-update.json while holding the lock, so each caller from tick or the job builds on the
    // state the previous caller left. If a change function itself called save, the outer
    // assignment would overwrite that inner result.
    private fun save(change: (State) -> State) {
        synchronized(lock) {
            val next = change(state)
            runCatching { write(host.root, next) }   // ошибка записи не мешает обновить состояние в памяти
            state = next
        }
    }

    /** Узел на связи не меньше [healthyMs]. */
    private val healthy: Boolean
        get() = onLineSince?.let { now() - it >= healthyMs } == true

    /**
     * Не чаще раза в [REACH_EVERY_MS] проверяет в фоне, доступна ли сеть;
     * явный отказ отмечается в [trialUnreached].
     */
    private fun askReach(t: Long) {
        // Returns while a check is still running, or when the last one started less than
        // REACH_EVERY_MS ago. For example, a check asked at t=10 000 runs, and one asked at t=25
        // 000 is skipped.
        if (reachJob?.isActive == true) return
        if (t - reachAskedAt < REACH_EVERY_MS) return
        reachAskedAt = t
        // Runs on the given scope so tick does not wait for the answer; only an explicit false
        // sets trialUnreached.
        reachJob = scope.launch {
            //  сбой самой проверки не считается недоступностью
            val r = try { reachable() } catch (t: CancellationException) { throw t } catch (_: Exception) { null }
            if (r == false) trialUnreached = true
        }
    }

    // Request file names are written here as literals that match UPDATE_NOW and CHECK_REQUEST, so
    // these helpers agree with the instance code.
    companion object {
        const val WENT_BACK = "ZenmeRex возвращён на версию"

        const val NO_VERSION_BEFORE =
            "Прежней версии ZenmeRex на этом компьютере нет — вернуться не на что"

        const val REINSTALL =
            "Если ZenmeRex на компьютере работает неправильно, установите приложение заново с сайта — оно поставит текущую версию начисто."

        const val BACK_KEPT_MS = 600_000L

        const val FILE = "node-update.json"

        /** Состояния, в которых новая версия ещё не поставлена. */
        val BEFORE_SWITCH = setOf("checking", "downloading", "installing", "waiting-link", "waiting", "waiting-modules")

        const val CHECK_REQUEST = "node-update-check"
        const val UPDATE_NOW = "node-update-now"

        /** Значения, которые может нести файл [UPDATE_NOW]. */
        const val UPDATE_NOW_FORCE = "force"
        const val UPDATE_NOW_RETRY = "retry"
        const val UPDATE_NOW_BACK = "back"

        const val NETWORK_HOLD_MS = 60 * 60_000L
        const val REACH_EVERY_MS = 30_000L
        const val HEALTHY_MS = 90_000L
        const val RETRY_SOON_MS = 2 * 60_000L
        const val REQUEST_KEPT_MS = 86_400_000L
        const val TRIAL_MS = 6 * 60_000L

        /**
         * installed is supplied by the caller. held is the latest version when it is marked bad,
         * and heldForNetwork tells whether that version has a network hold time. goingBack is also
         * reported while a back move is on trial.
         */
        fun State.toShared(installed: String?): NodeUpdateState = NodeUpdateState(
            installed,
            latest,
            phase,
            message,
            progress,
            checkedAt,
            trying != null,
            failed = failed,
            waitingFor = waitingFor,
            held = latest?.takeIf { bad.contains(it) },
            heldForNetwork = latest?.let { network.containsKey(it) } ?: false,
            // The earlier release is offered only while the install it was recorded
            // against is still the one running, and only if it really is older.
            previous = before?.takeIf {
                installed != null && installed == beforeOf && it != installed &&
                    NodeModules.nodeNewer(it, installed)
            },
            goingBack = goingBack || trying?.back == true
        )

        // The request file holds the words of the request, separated by spaces.
        fun backAsked(root: File): Boolean =
            runCatching {
                // A missing or unreadable file gives false. For example, the text "force back"
                // splits into [force, back] and answers true.
                File(root, "node-update-now").readText().trim().split(' ').contains("back")
            }.getOrDefault(false)

        /**
         * Overwrites the request file with the chosen words in the order force, retry, back; for
         * example, force and back give "force back". With no flag the text is "now", which tick
         * still takes as a plain update, since it only needs the file to exist. Write failures are
         * dropped.
         */
        fun requestUpdateNow(root: File, force: Boolean, retry: Boolean = false, back: Boolean = false) {
            val words = listOfNotNull(
                if (force) "force" else null,
                if (retry) "retry" else null,
                if (back) "back" else null
            ).joinToString(" ").ifEmpty { "now" }
            runCatching { File(root, "node-update-now").writeText(words) }
        }

        /**
         * True as soon as the file exists, whatever words it holds.
         */
        fun updateAsked(root: File): Boolean = File(root, "node-update-now").exists()

        // When the request was written, if that was after the last one was taken.
        fun askedNotTaken(root: File, s: State): Long? =
            File(root, "node-update-now").takeIf { it.exists() }
                ?.lastModified()
                ?.takeIf { it > (s.takenAt ?: 0L) }

        /**
         * The text is not read back; tick only checks that the file exists.
         */
        fun requestCheck(root: File) {
            runCatching { File(root, "node-update-check").writeText("check") }
        }

        // Returns null when node-update.json is missing or cannot be parsed.
        fun read(root: File): State? = try {
            // A missing file, bad JSON or a top level that is not an object all reach the catch
            // below and yield null, while fields of the wrong type fall back to their defaults.
            val obj = HJson.parseToJsonElement(File(root, "node-update.json").readText()) as JsonObject
            // Both return null when the key is absent or not a primitive; lng also returns null
            // when the value is not a long.
            fun str(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.contentOrNull
            fun lng(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.longOrNull

            State(
                bad = (obj["bad"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty(),
                network = (obj["network"] as? JsonObject)?.mapNotNull { (h, v) ->
                    (v as? JsonPrimitive)?.longOrNull?.let { h to it }
                }?.toMap().orEmpty(),
                keep = (obj["keep"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }?.toSet().orEmpty(),
                before = str(obj, "before"),
                beforeOf = str(obj, "beforeOf"),
                goingBack = (obj["goingBack"] as? JsonPrimitive)?.contentOrNull == "true",
                trying = (obj["trying"] as? JsonObject)?.let { t ->
                    val v = str(t, "version") ?: return@let null
                    // A trying entry without a version is dropped. A missing since reads as 0, so
                    // the trial deadline counts from watchingSince instead. Flags count only when
                    // their content is the text true.
                    Trying(v, str(t, "previous"), lng(t, "since") ?: 0L, (t["back"] as? JsonPrimitive)?.contentOrNull == "true")
                },
                rolledBack = (obj["rolledBack"] as? JsonObject)?.let { r ->
                    val v = str(r, "version") ?: return@let null
                    // A missing at reads as 0, so t - at exceeds trialMs at once, and the undo in
                    // tick is due on the next tick that is not healthy.
                    RolledBack(v, lng(r, "at") ?: 0L)
                },
                checkedAt = lng(obj, "checkedAt"),
                latest = str(obj, "latest"),
                phase = str(obj, "phase") ?: "idle",
                message = str(obj, "message"),
                progress = lng(obj, "progress")?.toInt(),
                takenAt = lng(obj, "takenAt"),
                failed = (obj["failed"] as? JsonPrimitive)?.contentOrNull == "true",
                waitingFor = (obj["waitingFor"] as? JsonArray)
                    ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList(),
            )
        } catch (_: Throwable) {
            null
        }

        /**
         * Writes every field that read parses. Sets and the network map are sorted, so the same
         * state always gives the same text. bad is always written, even when empty; other empty or
         * false fields are left out.
         */
        fun write(root: File, s: State) {
            val obj = buildJsonObject {
                putJsonArray("bad") { s.bad.sorted().forEach { add(JsonPrimitive(it)) } }
                if (s.network.isNotEmpty()) putJsonObject("network") {
                    s.network.toSortedMap().forEach { (h, v) -> put(h, v) }
                }
                if (s.keep.isNotEmpty()) putJsonArray("keep") { s.keep.sorted().forEach { add(JsonPrimitive(it)) } }
                s.before?.let { put("before", it) }
                s.beforeOf?.let { put("beforeOf", it) }
                if (s.goingBack) put("goingBack", true)
                s.trying?.let { t ->
                    putJsonObject("trying") {
                        put("version", t.version)
                        t.previous?.let { put("previous", it) }
                        put("since", t.since)
                        if (t.back) put("back", true)
                    }
                }
                s.rolledBack?.let { r -> putJsonObject("rolledBack") { put("version", r.version); put("at", r.at) } }
                s.checkedAt?.let { put("checkedAt", it) }
                s.latest?.let { put("latest", it) }
                put("phase", s.phase)
                s.message?.let { put("message", it) }
                s.progress?.let { put("progress", it) }
                s.takenAt?.let { put("takenAt", it) }
                if (s.failed) put("failed", true)
                if (s.waitingFor.isNotEmpty()) putJsonArray("waitingFor") { s.waitingFor.forEach { add(JsonPrimitive(it)) } }
            }
            writeAtomically(File(root, "node-update.json"), obj.toString())
        }

        // Fill the JSON written for the state's nested values; optional fields are left out when unset.
        private fun putTrying(t: Trying, b: JsonObjectBuilder) {
            b.put("version", t.version)
            t.previous?.let { b.put("previous", it) }
            b.put("since", t.since)
            if (t.back) b.put("back", true)
        }

        private fun putRolledBack(r: RolledBack, b: JsonObjectBuilder) {
            b.put("version", r.version)
            b.put("at", r.at)
        }

        private fun putWaitingFor(s: State, b: JsonArrayBuilder) {
            for (id in s.waitingFor) b.add(JsonPrimitive(id))
        }
    }

    /** Llamado periódicamente. */
    fun tick() {
        // One clock reading serves the whole tick, so every comparison in it uses the same time.
        val t = now()
        // While its own job runs, the in-memory copy is newer than the file, so the file is
        // reloaded only between jobs; an unreadable file keeps the in-memory state.
        if (job?.isActive != true) {
            val saved = read(host.root)
            if (saved != null) synchronized(lock) { state = saved }
        }
        // Runs on the first tick only. A phase before the switch with nothing on trial means an
        // earlier run stopped partway, so the phase is reset to idle.
        if (watchingSince == null) {
            watchingSince = t
            if (state.trying == null && state.phase in BEFORE_SWITCH) {
                log(
                    "node: the update's phase «${state.phase}» was left by a run that ended; idle again",
                )
                save { it.copy(phase = "idle") }
            }
        }
        // Cambio de pid o del proceso → la cuenta de tiempo en línea vuelve a CERO.
        val pid = host.daemonPid
        val runs = running()
        if (pid != watchedPid || runs != watchedRunning) {
            watchedPid = pid
            watchedRunning = runs
            onLineSince = null
            trialOnLineMs = 0L
        }
        // El tiempo se cuenta por pasos, con un tope de 15 s por paso: una pausa larga
        // (máquina apagada) no cuenta como tiempo en línea.
        val dt = (lastTickAt?.let { t - it } ?: 0L).coerceIn(0L, 15_000L)
        lastTickAt = t
        // Only an explicit true counts as served; null is treated as off line.
        val served = onLine() == true
        if (served) {
            if (onLineSince == null) onLineSince = t
            offLineSince = null
        } else {
            onLineSince = null
            if (offLineSince == null) offLineSince = t
        }
        // With nothing on trial, the trial counters are reset so that the next trial starts from
        // zero.
        if (state.trying == null) {
            trialOnLineMs = 0L
            trialUnreached = false
        }
        state.trying?.let { trying ->
            val installed = host.installed()
            val workingOn = installed?.version == trying.version && runs == trying.version
            // Sólo cuenta el tiempo en línea con la versión en prueba instalada y corriendo.
            if (served && workingOn) trialOnLineMs += dt
            // While the node is not served during a trial, a network check may start; its answer
            // sets trialUnreached before the deadline below is checked.
            if (!served) askReach(t)
            // The trial ends as working when either the continuous on-line time or the summed
            // trial time reaches healthyMs. For example, with 90 000 ms and ticks 15 s or more
            // apart, six served ticks are enough, even with drops between them.
            if (workingOn && (healthy || trialOnLineMs >= healthyMs)) {
                log("node: ${trying.version} works")
                // A throwing onWorks is ignored, so the trial still ends.
                runCatching { onWorks(trying.version) }
                // tickUpdated keeps only the tried and previous versions. removeOld refuses while
                // trying is set, so it runs only after this save has cleared it.
                save { tickUpdated(trying, it) }
                removeOld()
            } else {
                // Vuelta de una "actualización atrás" que no entró en línea: se vuelve a la
                // versión de la que venía.
                if (trying.back) {
                    // A back trial uses the same deadline as a forward one. Because it returns
                    // here once that deadline passes, the general deadline below only ever fires
                    // for forward trials.
                    val sinceUp = t - maxOf(trying.since, watchingSince ?: trying.since)
                    if (sinceUp > trialMs) {
                        // Switches back to the version the back move started from; a null result
                        // means no switch was made, and the trial is cleared all the same.
                        val forward = trying.previous?.let { host.use(it) }
                        log(
                            "node: ${trying.version} (the version before) did not come on line; " +
                                if (forward != null) "on ${forward.version} again" else "nothing to return to",
                        )
                        // Unlike a failed forward trial, the older version is not marked bad.
                        save { tickPreviousKept(trying, forward, it) }
                        onLineSince = null
                        trialUnreached = false
                        return
                    }
                }
                // El plazo cuenta desde lo más tarde entre el inicio de la prueba y el inicio
                // de la vigilancia.
                val sinceNow = t - maxOf(trying.since, watchingSince ?: trying.since)
                if (sinceNow > trialMs) {
                    // Switches to the version installed before the trial; when none is recorded,
                    // back stays null and no switch is made.
                    val back = trying.previous?.let { host.use(it) }
                    val network = trialUnreached
                    log(
                        "node: ${trying.version} did not come on line" +
                            (if (network) " (the server did not answer this computer either)" else "") +
                            "; " + if (back != null) "back to ${back.version}" else "nothing to go back to",
                    )
                    // Marks the version bad and records the rollback time. The network map gets t
                    // only when the network check said unreachable, which lets updateOnce retry
                    // the version after an hour; otherwise any old hold is dropped, so only a
                    // retry request brings it back.
                    save { tickNetworkFailed(trying, back, t, network, it) }
                    // Cleared so that the version just switched to must earn healthy afresh.
                    onLineSince = null
                    trialUnreached = false
                }
            }
            // While anything is on trial, no rollback bookkeeping, requests or jobs are handled.
            return
        }
        // Con una versión sana se perdona el roto; pasado el plazo sin línea, también.
        state.rolledBack?.let { rb ->
            if (healthy) {
                // A healthy node clears only the rollback record; the version stays in bad.
                save { it.tickClearRolledBack() }
            } else if (t - rb.at > trialMs) {
                log("node: the previous version is off line too — ${rb.version} may be tried again")
                // The check inside save skips the undo when another change has replaced the record
                // meanwhile. The undo removes the version from bad and from the network map, so
                // the next update may try it.
                save { if (it.rolledBack == rb) it.tickUndoRolledBack(rb) else it }
            }
        }
        // Requests wait until the running job ends; their files stay in place meanwhile.
        if (job?.isActive == true) return
        // Pedidos por archivo: [checkRequest] mira el canal, [updateNow] pide actualizar.
        val wakeUp = checkRequest.exists()
        // Un pedido fallido espera hasta [retryAt], salvo que el archivo sea más nuevo que la
        // última toma.
        val fresh = updateNow.exists() && t.let { now ->
            now >= retryAt || updateNow.lastModified() > (state.takenAt ?: 0L)
        }
        // Un «back» sin tomar por más de 10 min se descarta.
        if (fresh && backAsked() && t - updateNow.lastModified() > 10 * 60_000) {
            log(
                "node: «back» asked ${(t - updateNow.lastModified()) / 60_000} min ago " +
                    "was not taken in time: dropped",
            )
            // Deleting the file and resetting goingBack and the phase, with a message asking to
            // press again, ends this request without running it.
            runCatching { updateNow.delete() }
            save { it.tickRetryBack() }
            return
        }
        if (!wakeUp && !fresh) return
        // The check marker is consumed before the job starts, so one marker gives one channel
        // read.
        if (wakeUp) checkRequest.delete()
        // The channel is always read first, and the update runs only for a fresh request.
        job = scope.launch {
            lookAtChannel()
            if (fresh) update()
        }
    }

    /** Si el archivo-orden [updateNow] trae la palabra, entre las separadas por espacios. */
    private fun asked(word: String) =
        runCatching { updateNow.readText().trim().split(' ').contains(word) }.getOrDefault(false)

    // forced() is read again on every pass of the waits, so writing force into the request file
    // ends a wait.
    private fun forced() = asked("force")

    /** Pedido «retry» en el archivo-orden. */
    private fun retryAsked() = asked("retry")

    /** Pedido de volver a la versión anterior. */
    private fun backAsked() = asked("back")

    /**
     * Baja el canal y apunta la referencia y cuándo se miró; si no contesta, apunta el error.
     */
    internal suspend fun lookAtChannel() {
        // The checking phase is saved before the network call, so the display shows the check
        // while it runs.
        save { it.lookAtChannelStart() }
        try {
            // Only the nodeWindows entry is used; a null entry clears latest.
            val entry = fetch().nodeWindows
            save { lookAtChannelDone(entry, it) }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled job is not recorded as a failed check.
            throw e
        } catch (e: Exception) {
            log("node: the channel did not answer: ${UpdateErrors.detail(e)}")
            save { lookAtChannelFailed(e, it) }
        }
    }

    /**
     * Actualiza (o vuelve atrás si se pidió «back»). Un fallo se reintenta tras [retryMs]
     * hasta que el pedido tenga 24 h.
     */
    internal suspend fun update() {
        // again is true when the request should be kept and tried later: after any failure, or
        // when goBack found its request replaced.
        val again = try {
            if (backAsked()) {
                goBack()
            } else {
                updateOnce()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log("node: update failed: ${UpdateErrors.detail(e)}")
            // updateFailed picks its wording from the phase the failure left behind.
            save { updateFailed(e, it) }
            true // reintentar
        }
        // Un pedido de más de 24 h no se reintenta: se borra.
        val stale = runCatching { now() - updateNow.lastModified() > 24 * 60 * 60_000L }
            .getOrDefault(true)
        // A missing file reads lastModified as 0 and so counts as stale. For example, with a
        // request at 1 000 000 and a failure at 1 060 000, retryAt becomes 1 180 000 with the
        // default 120 000 ms, and the file stays for a later tick.
        if (again && !stale) {
            retryAt = now() + retryMs
            return
        }
        // A failure on a request older than 24 h adds a line asking to press again before the file
        // is removed.
        if (again) {
            log("node: the update asked 24 h ago did not go through: given up")
            save { it.updateFinished() }
        }
        // Success, a refusal or a given-up request all remove the file, so tick starts no further
        // job for it.
        runCatching { updateNow.delete() }
    }

    // Returns false on every path that does not throw, so update keeps no request afterwards;
    // failures reach update only as exceptions.
    private suspend fun updateOnce(): Boolean {
        // takenAt marks the request as taken, so a later rewrite of the request file is recognised
        // by its newer time.
        save { updateOnceStart(it) }
        val manifest = fetch()
        val entry = manifest.nodeWindows
        save { updateOnceEntryKnown(entry, it) }
        // A manifest without a nodeWindows entry ends the request with no change.
        if (entry == null) return false

        val current = host.installed()
        // Already on the offered version, so the only action is pruning unused version
        // directories.
        if (current?.version == entry.version) {
            removeOld()
            return false
        }

        // A bad version is retried only when its network hold is at least an hour old or the
        // request says retry; a version that is bad for other reasons has no hold time and waits
        // for retry. For example, held at 0 with a request at 3 000 000 it stays held, and at 3
        // 600 000 it is retried.
        if (entry.version in state.bad) {
            val since = state.network[entry.version]
            val asked = retryAsked()
            // A version held back for the network is retried after an hour, or at once when asked.
            val cooled = since != null && now() - since >= 3_600_000L
            if (!cooled && !asked) {
                // The hold message tells whether the hold is for the network.
                save { it.updateOnceSince(entry, since) }
                return false
            }
            log("node: ${entry.version} is tried again (${if (asked) "asked" else "its hold for the network is over"})")
            // A retried version loses its bad mark and its network hold before the download.
            save { it.updateOnceSkip(entry) }
        }

        log("node: fetching ${entry.version}")
        save { it.updateOnceDownloadStart(entry) }
        // Progress goes into the state, and each call saves only when the percent or the message
        // has changed.
        val onProgress = { done: Long, total: Long -> updateOnceProgress(entry, done, total) }
        // An injected download function replaces the channel download; both put the archive under
        // downloads in the host root and return its file.
        val zip = download?.invoke(entry, File(host.root, "downloads"), onProgress)
            ?: UpdateChannel.download(
                entry,
                File(host.root, "downloads"),
                retrying = { e, ms -> updateOnceBroke(e, ms) },
                progress = onProgress,
            )
        log("node: unpacking ${entry.version}")
        save { it.updateOnceInstalling(entry) }
        // runInterruptible on the IO dispatcher lets a cancelled job interrupt the blocking
        // install.
        val installed = runInterruptible(Dispatchers.IO) { host.install(zip, false) { done, total -> updateOnceInstallOuter(done, total) } }
        // The archive is deleted once it has been unpacked.
        zip.delete()
        // fits returns a reason when the installed version cannot be used here and null otherwise;
        // a rejected version is marked bad and is never switched to.
        fits(installed)?.let { why ->
            log("node: ${installed.version} does not fit here: $why")
            save { it.updateOnceRejected(installed, why) }
            return false
        }

        // Warm the new build up and wait for its link and for quiet before switching to it.
        warmUp(installed)
        // The link wait is skipped when nothing was installed before.
        val hadOne = current != null
        waitForLink(installed.version, hadOne)
        // A second warm-up and quiet wait follow only when the first wait actually had to wait.
        if (waitForQuiet(installed.version)) {
            warmUp(installed)
            waitForQuiet(installed.version)
        }

        log("node: ${installed.version} installed, trying it")
        // The trial is saved before host.use, with the current version as the one to return to, so
        // a restart during the switch still finds the version on trial.
        save { it.updateOnceTrying(installed, current) }
        // Cleared so that healthy has to be earned again on the new version.
        onLineSince = null
        host.use(installed.version)
        return false
    }

    // Returns true only when the request was replaced while waiting, which makes update keep the
    // file; every other ending returns false.
    private suspend fun goBack(): Boolean {
        // Marks the request as taken without changing the phase.
        save { goBackStart(it) }
        val current = host.installed()
        // The recorded version is usable only when it was recorded for the version now installed,
        // differs from it, and its directory still exists under versions.
        val previous = state.before
            ?.takeIf { current != null && state.beforeOf == current.version && it != current.version }
            ?.takeIf { File(host.versions, it).isDirectory }
        if (previous == null) {
            log("node: asked back, and there is no version before ${current?.version ?: "this one"} on this computer")
            save { it.goBackFailed() }
            return false
        }
        // The way back is refused when the older version could not update again, when this
        // computer runs its own server, or when the older version does not fit.
        val cannotReturn = when {
            !NodeModules.nodeNewer(previous, current?.version) ->
                "Вернуться на версию $previous нельзя: с неё этот компьютер не сможет " +
                    "снова обновиться. Если ZenmeRex на компьютере работает неправильно, " +
                    "установите приложение заново с сайта — оно поставит текущую версию начисто."
            ownServer() ->
                "На этом компьютере работает свой сервер ZenmeRex, его база уже обновлена — " +
                    "вернуть прежнюю версию нельзя. Если ZenmeRex на компьютере работает " +
                    "неправильно, установите приложение заново с сайта — оно поставит " +
                    "текущую версию начисто."
            else -> fits(NodeHost.Installed(previous, File(host.versions, previous)))?.let {
                "Версия $previous не подходит: $it. Если ZenmeRex на компьютере работает " +
                    "неправильно, установите приложение заново с сайта — оно поставит " +
                    "текущую версию начисто."
            }
        }
        // A refusal clears before and beforeOf, so the earlier version is no longer offered.
        if (cannotReturn != null) {
            log("node: asked back to $previous — refused: $cannotReturn")
            save { it.goBackWhy(cannotReturn) }
            return false
        }
        val target = NodeHost.Installed(previous, File(host.versions, previous))
        // Clearing the record before the waits makes the offer disappear while the way back is
        // waiting.
        save { it.copy(before = null, beforeOf = null) }
        // Run the older version once before waiting for a quiet moment to switch.
        warmUp(target)
        if (waitForQuiet(previous, back = true)) {
            // The quiet wait ended well: run it once more and wait again.
            warmUp(target)
            waitForQuiet(previous, back = true)
        }
        // Read again after the waits: a request file rewritten without back means another request
        // has taken this one's place.
        if (!backAsked()) {
            // Another request replaced this one while it waited.
            log("node: the way back to $previous was replaced by another request while it waited")
            save { it.goBackIdle() }
            return true
        }
        // The trial is marked back, returns to the current version if it fails, and records the
        // current version as before of the older one.
        save { it.goBackTrying(previous, current).copy(before = current?.version, beforeOf = previous) }
        onLineSince = null
        // A null from host.use means the older version could not be made current, so the trial is
        // dropped and a reinstall message is shown.
        if (host.use(previous) == null) {
            log("node: $previous could not be made current")
            save { backIncomplete(previous, it) }
            return false
        }
        log("node: back to $previous by the person's word (from ${current?.version ?: "none"}), trying it")
        return false
    }

    /** Runs the node once from [version] before anything is switched to it. */
    private suspend fun warmUp(version: NodeHost.Installed) {
        save { warmingUp(version, it) }
        try {
            // host.warm is given trialMs and returns the run time in ms, which is logged in whole
            // seconds.
            val ms = host.warm(version, trialMs)
            log("node: ${version.version} run once before the switch: ${ms / 1000} s")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed trial run does not stop the switch.
            log("node: ${version.version} did not run before the switch (${e.message}); switching all the same")
        }
    }

    /** Waits for the node to come on line after the switch to [version], if a node had a link before. */
    private suspend fun waitForLink(version: String, anyNodeHadLink: Boolean) {
        // The wait is announced once, on the first pass that actually waits.
        var announced = false
        val since = now()
        // Ends at once when forced, when no node was installed before, or when healthy already
        // holds. healthy and offLineSince change only in tick, so ticks must go on during the
        // wait.
        while (anyNodeHadLink && !forced() && !healthy) {
            // Stop once the node has been off line too long, or the wait runs out.
            val sick = offLineSince?.let { now() - it >= sickMs } == true
            // For example, with both defaults at 900 000 ms the wait lasts at most 15 minutes, and
            // less once the node has been off line that long.
            if (sick || now() - since >= linkWaitMs) break
            if (!announced) {
                announced = true
                log("node: $version is ready; waiting for the node to be on line")
                save { waitingLink(version, it) }
            }
            delay(1_000)
        }
    }

    /**
     * Holds until the node is quiet or a forced move arrives.
     *
     * Nothing here cancels a turn or a download; it only waits them out. Returns
     * whether it had to wait at all.
     */
    private suspend fun waitForQuiet(version: String, back: Boolean = false): Boolean {
        // Holds the cause last shown, turns or download; a non-null value on exit means the loop
        // waited at least once.
        var announced: String? = null
        // Starts at 0 so the first pass polls at once.
        var nextPoll = 0L
        var working = false
        var downloading = false
        var last: Long? = null
        // Time the download mark last changed. It starts now, so a mark that never moves counts as
        // stalled after stallMs.
        var movedAt = now()
        while (true) {
            if (forced()) break
            if (now() >= nextPoll) {
                // A failed read treats the node as busy.
                working = runCatching { busy() }.getOrDefault(true)
                // Who is answering is asked only while busy, and saved only when the list has
                // changed.
                val who = if (working) runCatching { answering() }.getOrDefault(emptyList()) else emptyList()
                if (who != state.waitingFor) save { it.copy(waitingFor = who) }
                val mark = runCatching { downloads() }.getOrNull()
                // A new mark restarts the stall clock; a null mark means there is no download and
                // leaves the clock as it is.
                if (mark != null && mark != last) movedAt = now()
                last = mark
                // For example, with stallMs 600 000, a mark unchanged from 0 to 600 000 is stuck
                // and no longer holds the switch.
                val stuck = mark != null && now() - movedAt >= stallMs
                if (stuck && downloading) {
                    // Said once, when a stalled download stops holding the update.
                    log("node: a module's download has not moved for ${stallMs / 60000} min: not held for it")
                }
                downloading = mark != null && !stuck
                // When the node is quiet on the very first poll, the loop exits without announcing
                // anything.
                if (!working && !downloading) break
                // The next poll comes after busyPollMs, 60 000 ms by default, although the loop
                // wakes every second.
                nextPoll = now() + busyPollMs
            }
            // Visible either way, with the cause it is waiting on.
            val cause = if (downloading) "download" else "turns"
            // Saves and logs only when the cause changes.
            if (announced != cause) {
                announced = cause
                if (downloading) {
                    log("node: $version is ready; waiting for a module's download to end")
                    save { waitingModules(back, version, it) }
                } else {
                    log("node: $version is ready; waiting for the agents to finish their turns")
                    save { waitingAgents(back, version, it) }
                }
            }
            // Short, so forced() is answered promptly.
            delay(busyPollMs.coerceAtMost(1_000))
        }
        // The waiting list is cleared on exit, whether the node went quiet or the wait was forced.
        if (state.waitingFor.isNotEmpty()) save { it.copy(waitingFor = emptyList()) }
        return announced != null
    }

    /** Removes, in the background, version directories outside the keep set and the installed one. */
    private fun removeOld() {
        // Nothing is removed during a trial, so the version a trial would return to stays on disk.
        if (removing?.isActive == true || state.trying != null) return
        val keep = state.keep + setOfNotNull(host.installed()?.version)
        // An empty keep set, with nothing installed, removes nothing.
        if (keep.isEmpty()) return
        // A missing versions directory gives null and ends here; removal starts only when some
        // directory lies outside keep.
        val extra = host.versions.listFiles { f -> f.isDirectory && f.name !in keep } ?: return
        if (extra.isEmpty()) return
        removing = scope.launch(Dispatchers.IO) { host.removeVersionsExcept(keep) }
    }

    // A forward success records previous as before of the new version, which lets toShared offer
    // the way back; a back success clears that record.
    private fun NodeUpdater.tickUpdated(trying: Trying, current: State): State = current.copy(
        keep = setOfNotNull(trying.version, trying.previous),
        before = trying.previous.takeIf { !trying.back },
        beforeOf = trying.version.takeIf { !trying.back },
        trying = null,
        phase = "idle",
        message = if (trying.back) "ZenmeRex возвращён на версию ${trying.version}" else "ZenmeRex обновлён до ${trying.version}",
        progress = null,
    )

    // Leaves bad and rolledBack as they are; the message offers another try.
    private fun NodeUpdater.tickPreviousKept(trying: Trying, installed: NodeHost.Installed?, current: State): State = current.copy(
        trying = null,
        phase = "idle",
        message = "Прежняя версия ${trying.version} не вышла на связь — ZenmeRex остался на ${installed?.version ?: "ней"}. Можно попробовать вернуть ещё раз",
        progress = null,
    )

    private fun NodeUpdater.tickNetworkFailed(
        trying: Trying,
        backInstalled: NodeHost.Installed?,
        t: Long,
        network: Boolean,
        current: State,
    ): State = current.copy(
                trying = null,
                rolledBack = RolledBack(trying.version, t),
                bad = current.bad + trying.version,
                network = if (network) current.network + (trying.version to t) else current.network - trying.version,
                phase = "idle",
                message = NodeUpdateView.heldText(trying.version, network, backInstalled?.version.orEmpty()),
                progress = null,
            )

    private fun State.tickClearRolledBack(): State = copy(rolledBack = null)

    private fun State.tickUndoRolledBack(rb: RolledBack): State = copy(bad = bad - rb.version, network = network - rb.version, rolledBack = null)

    private fun State.tickRetryBack(): State = copy(goingBack = false, phase = "idle", message = "Запрос вернуть прежнюю версию устарел — нажмите «Вернуть прежнюю версию» ещё раз", progress = null)

    private fun State.lookAtChannelStart() = copy(phase = "checking", message = null)

    // checkedAt comes from the updater's clock.
    private fun NodeUpdater.lookAtChannelDone(entry: UpdateChannel.Entry?, current: State): State =
        current.copy(checkedAt = now(), latest = entry?.version, phase = "idle")

    // retrying is false because a failed check is not repeated by itself.
    private fun lookAtChannelFailed(e: Exception, current: State) = current.copy(
        phase = "idle",
        message = UpdateErrors.text(
            "проверить обновления",
            e,
            retrying = false,
            again = "Проверить сейчас",
        ),
        progress = null,
    )

    // The action word comes from backAsked and the phase at the time of failure: installing means
    // the unpack failed, and any earlier phase, checking included, reads as a download failure.
    private fun NodeUpdater.updateFailed(e: Exception, current: State) = current.copy(
        goingBack = false,
        phase = "idle",
        message = UpdateErrors.text(
            when {
                backAsked() -> "вернуть прежнюю версию"
                current.phase == "installing" -> "установить обновление"
                else -> "скачать обновление"
            },
            e,
            retrying = true,
        ),
        progress = null,
        failed = true,
    )

    // Appends to the last message, adding a separating period when there was one.
    private fun State.updateFinished(): State = copy(message = (message?.let { "$it. " } ?: "") + "Нажмите «Обновить» ещё раз")

    // Clears failed and goingBack for the new attempt, and stamps takenAt.
    private fun NodeUpdater.updateOnceStart(current: State) =
        current.copy(goingBack = false, phase = "checking", message = null, takenAt = now(), failed = false)

    private fun NodeUpdater.updateOnceEntryKnown(entry: UpdateChannel.Entry?, current: State) = current.copy(
        checkedAt = now(), latest = entry?.version, phase = "idle")

    private fun State.updateOnceSince(entry: UpdateChannel.Entry, since: Long?): State =
        copy(message = NodeUpdateView.heldText(entry.version, since != null))

    private fun State.updateOnceSkip(entry: UpdateChannel.Entry): State = copy(bad = bad - entry.version, network = network - entry.version)

    private fun State.updateOnceDownloadStart(entry: UpdateChannel.Entry) = copy(phase = "downloading", message = "Скачиваю ZenmeRex ${entry.version}", progress = 0)

    // For example, 512 done of 2 048 gives 25, and an unknown total of 0 gives null. The message
    // check restores the download text after updateOnceBroke has replaced it with a resume notice.
    private fun NodeUpdater.updateOnceProgress(entry: UpdateChannel.Entry, done: Long, total: Long): Unit {
        val pct = if (total > 0) (done * 100 / total).toInt() else null
        if (pct != state.progress || state.message != "Скачиваю ZenmeRex ${entry.version}") {
            save { it.updateOnceDownloadProgress(entry, pct) }
        }
    }

    private fun State.updateOnceDownloadProgress(entry: UpdateChannel.Entry, pct: Int?) =
        copy(message = "Скачиваю ZenmeRex ${entry.version}", progress = pct)

    private fun State.updateOnceResuming(e: Throwable, ms: Long) = copy(message = UpdateErrors.resuming(e, ms))

    // Passed to the channel download as its retrying callback; it logs the wait in seconds and
    // shows the resume notice.
    private fun NodeUpdater.updateOnceBroke(e: Throwable, ms: Long): Unit {
        log("node: the download broke off, going on in ${ms / 1000} s: ${UpdateErrors.detail(e)}")
        save { its -> its.updateOnceResuming(e, ms) }
    }

    private fun State.updateOnceInstalling(entry: UpdateChannel.Entry) =
        copy(phase = "installing", message = "Распаковываю ZenmeRex ${entry.version}", progress = 0)

    private fun updateOnceInstallProgress(pct: Int?, current: State) = current.copy(progress = pct)

    // Saves only on a change, as the download progress does, but with the install's counts.
    private fun NodeUpdater.updateOnceInstallOuter(done: Int, total: Int): Unit {
        val pct = if (total > 0) done * 100 / total else null
        if (pct != state.progress) save { updateOnceInstallProgress(pct, it) }
    }

    // A rejected version joins bad with no network time, so only a retry request tries it again.
    private fun State.updateOnceRejected(installed: NodeHost.Installed, why: String) = copy(
            bad = bad + installed.version,
            phase = "idle", message = "Версия ${installed.version} не подходит: $why",
            progress = null,
        )

    // now() is the updater's clock, so the trial starts at the moment it is saved.
    private fun State.updateOnceTrying(installed: NodeHost.Installed, currentInstalled: NodeHost.Installed?) = copy(
                trying = Trying(installed.version, currentInstalled?.version, now()),
                phase = "trying", message = "Проверяю новую версию ZenmeRex ${installed.version}",
                progress = null,
            )

    // takenAt marks the back request as taken; the phase stays as it was until a later step sets
    // one.
    private fun NodeUpdater.goBackStart(current: State) =
        current.copy(goingBack = false, progress = null, takenAt = now(), failed = false)

    private fun State.goBackFailed() =
        copy(before = null, beforeOf = null, phase = "idle",
            message = "Прежней версии ZenmeRex на этом компьютере нет — вернуться не на что")

    private fun State.goBackWhy(why: String) = copy(before = null, beforeOf = null, phase = "idle", message = why)

    private fun State.goBackInstalling() = copy(goingBack = true, phase = "installing", progress = null)

    private fun State.goBackIdle() = copy(goingBack = false, phase = "idle", message = null)

    // goingBack stays false, and toShared still reports the move back through trying.back.
    private fun State.goBackTrying(previous: String, currentInstalled: NodeHost.Installed?) = copy(
                goingBack = false,
                trying = Trying(previous, currentInstalled?.version, now(), back = true),
                phase = "trying", message = "Проверяю прежнюю версию ZenmeRex $previous",
                progress = null,
            )

    // Going back failed because the earlier release is incomplete on disk: drop the
    // way back and tell the user how to recover.
    private fun backIncomplete(previous: String, state: State): State = state.copy(
        trying = null,
        before = null,
        goingBack = false,
        beforeOf = null,
        phase = "idle",
        message = "Не удалось вернуть ZenmeRex на версию " + previous +
            ": её файлы на компьютере неполные. Если ZenmeRex на компьютере работает неправильно, " +
            "установите приложение заново с сайта — оно поставит текущую версию начисто."
    )

    private fun warmingUp(installed: NodeHost.Installed, state: State): State = state.copy(
        message = "Готовлю ZenmeRex " + installed.version + " к запуску",
        progress = null
    )

    private fun waitingLink(version: String, state: State): State = state.copy(
        phase = "waiting-link",
        message = "Новая версия ZenmeRex " + version +
            " готова — переключится, когда ZenmeRex на компьютере будет на связи",
        progress = null
    )

    private fun waitingOn(who: List<String>, state: State): State = state.copy(waitingFor = who)

    private fun waitingModules(back: Boolean, version: String, state: State): State = state.copy(
        phase = "waiting-modules",
        message = if (back) {
            "ZenmeRex вернётся на версию " + version + ", когда закончится загрузка"
        } else {
            "Новая версия ZenmeRex " + version + " готова — узел обновится, когда закончится загрузка"
        },
        progress = null
    )

    private fun waitingAgents(back: Boolean, version: String, state: State): State = state.copy(
        phase = "waiting",
        message = if (back) {
            "ZenmeRex вернётся на версию " + version + ", когда агенты освободятся"
        } else {
            "Новая версия ZenmeRex " + version + " готова — обновится сама, когда агенты освободятся"
        },
        progress = null
    )

    private fun noneWaiting(state: State): State = state.copy(waitingFor = emptyList())

    // A version on trial: previous is what a failed trial returns to, since is the trial start in
    // ms, and back tells whether the trial is a move to an older version.
    data class Trying(
        val version: String,
        val previous: String?,
        val since: Long,
        val back: Boolean = false,
    )

    // The version a failed trial left behind, and when; tick later clears or undoes it.
    data class RolledBack(val version: String, val at: Long)

    // bad holds versions not tried again without a retry or an expired network hold, and network
    // maps such versions to the time they were held. keep lists the versions removeOld spares, and
    // before is where the way back leads, valid only while beforeOf is the installed version.
    // phase is idle, trying or one of the BEFORE_SWITCH names, and takenAt is when the last
    // request was taken.
    data class State(
        val bad: Set<String> = emptySet(),
        val network: Map<String, Long> = emptyMap(),
        val keep: Set<String> = emptySet(),
        val before: String? = null,
        val beforeOf: String? = null,
        val goingBack: Boolean = false,
        val trying: Trying? = null,
        val rolledBack: RolledBack? = null,
        val checkedAt: Long? = null,
        val latest: String? = null,
        val phase: String = "idle",
        val message: String? = null,
        val progress: Int? = null,
        val takenAt: Long? = null,
        val failed: Boolean = false,
        val waitingFor: List<String> = emptyList(),
    )
}

/**
 * Why an update is not moving.
 */
enum class Blocker { NONE, DAK_UNREADABLE, BUSY, DOWNLOADING, RULES }
