package com.zenmerex.desktop.node

import com.zenmerex.app.core.update.UpdateChannel
import com.zenmerex.app.core.update.UpdateErrors
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Suppress("MemberVisibilityCanBePrivate", "LocalVariableName", "LoggingSimilarInString")
class NodeUpdater(
    private val host: NodeHost,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit,
    /** Baja el manifiesto del canal. */
    private val fetch: suspend () -> UpdateChannel.Manifest,
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Tiempo en línea con la versión en prueba antes de darla por buena (si el chequeo de
     *  salud todavía no lo decidió). */
    private val healthyMs: Long = 45_000,
    /** Plazo de prueba: si la versión no entra en línea en este tiempo, se vuelve atrás. */
    private val trialMs: Long = 240_000,
    /** Tras fallar una actualización, esperar antes del siguiente intento. */
    private val retryMs: Long = 300_000,
    private val onLine: () -> Boolean?,
    private val running: () -> String?,
    /** Una versión ganó su prueba de fuego. */
    private val onWorks: (String) -> Unit,
    private val checkRequest: File = File(host.root, "check_update"),
    private val updateNow: File = File(host.root, "update_daemon"),
) {
    /** Trabajo en curso: [tick] no lanza otro mientras corra el anterior. */
    private var job: Job? = null
    private var retryAt = 0L
    private var watchingSince: Long? = null
    private var onLineSince: Long? = null
    private var offLineSince: Long? = null
    private var watchedPid: Long? = null
    private var watchedRunning: String? = null

    @Volatile private var state: State = State()
    private val lock = Any()

    /** Tiempo en línea acumulado por la versión en prueba. */
    private var trialOnLineMs = 0L
    private var lastTickAt: Long? = null

    @Volatile
    private var trialUnreached = false

    /** Llamado periódicamente. */
    fun tick() {
        val t = now()
        // State is reloaded from disk only while no job is running, so a running job's in-memory
        // saves are never replaced by an older copy from disk.
        if (job?.isActive != true) {
            val saved = read(host.root)
            if (saved != null) synchronized(lock) { state = saved }
        }
        // Runs on the first tick only. A phase before the switch with nothing on trial means an
        // earlier run stopped partway, so the phase is reset to done and the fail streak is
        // cleared.
        if (watchingSince == null) {
            watchingSince = t
            if (state.trying == null && state.phase in BEFORE_SWITCH) {
                log(
                    "node: the update's phase «${state.phase}» was left by a run that ended; idle again",
                )
                save { it.copy(phase = PHASE_DONE, failIssue = null, failStreak = 0) }
            }
        }
        // Cambio de pid o del proceso → la cuenta de tiempo en línea vuelve a CERO.
        val pid = host.daemonPid
        val runs = running()
        // A new daemon pid or a different running version restarts the on-line counters, so time
        // earned by another process is never credited to this one.
        if (pid != watchedPid || runs != watchedRunning) {
            watchedPid = pid
            watchedRunning = runs
            onLineSince = null
            trialOnLineMs = 0L
        }
        // El tiempo se cuenta por pasos, con un tope de 15 s por paso: una pausa larga
        // (máquina apagada) no cuenta como tiempo en línea.
        val dt = (lastTickAt?.let { t - it } ?: 0L).coerceIn(0L, 15_000L)
        // Ticks 60 s apart add only 15 s to the trial's on-line time.
        lastTickAt = t
        val served = onLine() == true
        if (served) {
            if (onLineSince == null) onLineSince = t
            offLineSince = null
        } else {
            onLineSince = null
            if (offLineSince == null) offLineSince = t
        }
        if (state.trying == null) {
            trialOnLineMs = 0L
            trialUnreached = false
        }
        state.trying?.let { trying ->
            val installed = host.installed()
            // The trial version must be both installed and the one running. Being installed alone
            // does not earn on-line time.
            val workingOn = installed?.version == trying.version && runs == trying.version
            // Sólo cuenta el tiempo en línea con la versión en prueba instalada y corriendo.
            if (served && workingOn) trialOnLineMs += dt
            if (!served) askReach(t)
            if (workingOn && (healthy || trialOnLineMs >= healthyMs)) {
                log("node: ${trying.version} works")
                runCatching { onWorks(trying.version) }
                save {
                    it.copy(
                        trying = if (it.trying == trying) null else it.trying,
                        phase = PHASE_DONE,
                        failIssue = null,
                        failStreak = 0,
                    )
                }
                removeOld()
            } else {
                // Vuelta de una "actualización atrás" que no entró en línea: se vuelve a la
                // versión de la que venía.
                if (trying.back) {
                    // The deadline counts from the later of the trial start and the start of
                    // watching. With since = 0, watching from 100 s and trialMs = 240 s, the
                    // switch back happens only when t > 340 s.
                    val sinceUp = t - maxOf(trying.since, watchingSince ?: trying.since)
                    if (sinceUp > trialMs) {
                        val forward = trying.previous?.let { host.use(it) }
                        log(
                            "node: ${trying.version} (the version before) did not come on line; " +
                                if (forward != null) "on ${forward.version} again" else "nothing to return to",
                        )
                        save {
                            it.copy(
                                trying = null,
                                error = if (forward != null) null else "${trying.version} (the version before) did not come on line",
                            )
                        }
                        onLineSince = null
                        trialUnreached = false
                        // Returning here keeps the general deadline below from acting on the same
                        // trial a second time.
                        return
                    }
                }
                // El plazo cuenta desde lo más tarde entre el inicio de la prueba y el inicio
                // de la vigilancia.
                val sinceNow = t - maxOf(trying.since, watchingSince ?: trying.since)
                if (sinceNow > trialMs) {
                    val back = trying.previous?.let { host.use(it) }
                    // The flag is read before it is cleared, because it only adds a note to the
                    // log and the error text.
                    val network = trialUnreached
                    log(
                        "node: ${trying.version} did not come on line" +
                            (if (network) " (the server did not answer this computer either)" else "") +
                            "; " + if (back != null) "back to ${back.version}" else "nothing to go back to",
                    )
                    save {
                        it.copy(
                            trying = null,
                            phase = PHASE_DONE,
                            failIssue = null,
                            failStreak = 0,
                            rolledBack = RolledBack(trying.version, t).takeIf { back != null },
                            error = "${trying.version} did not come on line" +
                                if (network) " (the server did not answer this computer either)" else "",
                        )
                    }
                    onLineSince = null
                    trialUnreached = false
                }
            }
            // While a trial is pending, channel checks and update requests wait.
            return
        }
        // Con una versión sana se perdona el roto; pasado el plazo sin línea, también.
        state.rolledBack?.let { rb ->
            if (healthy) {
                save { it.copy(rolledBack = null) }
            } else if (t - rb.at > trialMs) {
                log("node: the previous version is off line too — ${rb.version} may be tried again")
                // The rollback is cleared only if it is still the same one seen above.
                save { it.copy(rolledBack = if (it.rolledBack == rb) null else it.rolledBack) }
            }
        }
        // Only one job runs at a time. Requests stay on disk until that job ends.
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
            // A stale «back» request is removed, so it cannot roll back long after it was asked.
            log(
                "node: «back» asked ${(t - updateNow.lastModified()) / 60_000} min ago " +
                    "was not taken in time: dropped",
            )
            runCatching { updateNow.delete() }
            save { it.copy(updateRequestAt = 0) }
            return
        }
        if (!wakeUp && !fresh) return
        // The check request is deleted before launching, so one file causes only one channel
        // check.
        if (wakeUp) checkRequest.delete()
        job = scope.launch {
            lookAtChannel()
            if (fresh) update()
        }
    }

    /** Si el archivo-orden [updateNow] trae la palabra, entre las separadas por espacios. */
    private fun asked(word: String) =
        runCatching { updateNow.readText().trim().split(' ').contains(word) }.getOrDefault(false)

    private fun forced() = asked("force")

    /** Pedido «retry» en el archivo-orden. */
    private fun retryAsked() = asked("retry")

    /** Pedido de volver a la versión anterior. */
    private fun backAsked() = asked("back")

    /**
     * Baja el canal y apunta la referencia y cuándo se miró; si no contesta, apunta el error.
     */
    private suspend fun lookAtChannel() {
        save { it.copy(checking = true, error = null) }
        try {
            val entry = fetch().nodeWindows
            save {
                it.copy(checking = false, checkedAt = now(), reference = entry.version, error = null)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a cancelled job is not recorded as the channel failing.
            throw e
        } catch (e: Exception) {
            log("node: the channel did not answer: ${UpdateErrors.detail(e)}")
            save {
                it.copy(checking = false, error = UpdateErrors.sayNode(e, "The channel did not answer"))
            }
        }
    }

    /**
     * Actualiza (o vuelve atrás si se pidió «back»). Un fallo se reintenta tras [retryMs]
     * hasta que el pedido tenga 24 h.
     */
    private suspend fun update() {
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
            save { it.copy(update = Up("failed", "", tag(e)), error = UpdateErrors.sayNode(e)) }
            // True means the request file is kept for another attempt.
            true // reintentar
        }
        // Un pedido de más de 24 h no se reintenta: se borra.
        val stale = runCatching { now() - updateNow.lastModified() > 24 * 60 * 60_000L }
            .getOrDefault(true)
        // A missing request file has lastModified 0, so it counts as stale and is never retried.
        if (again && !stale) {
            // retryAt is held only in memory. The kept file is taken again once retryAt passes, or
            // sooner if it is rewritten.
            retryAt = now() + retryMs
            return
        }
        if (again) {
            log("node: the update asked 24 h ago did not go through: given up")
            save { it.copy(update = Up("failed", "", "stale")) }
        }
        // Reached on success or after giving up. Either way the request is consumed.
        runCatching { updateNow.delete() }
    }

}
