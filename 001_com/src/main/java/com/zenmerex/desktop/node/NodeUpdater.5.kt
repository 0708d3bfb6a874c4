package com.zenmerex.desktop.node

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Watches for node updates and moves to them.
 */
class NodeUpdater(
    private val host: NodeHost,
    private val scope: CoroutineScope,
    private val log: (String) -> Unit = {},
    private val now: () -> Long,
    /** Whether the node is in use right now. */
    private val busy: suspend () -> Boolean,
    /** The agents answering right now. */
    private val answering: suspend () -> List<String> = { emptyList() },
    /**
     * Download activity, as a changing number, or `null` when there is nothing to
     * report. Null is not progress.
     */
    private val downloads: suspend () -> Long? = { null },
    /** How long the downloads may stay still before they stop holding an update. */
    private val stallMs: Long = 30 * 60_000L,
    /** How often the wait re-asks. */
    private val busyPollMs: Long = 300_000L,
    @Volatile private var state: State = State(),
) {
    private var removing: Job? = null

    /**
     * Holds until the node is quiet or a forced move arrives.
     *
     * Nothing here cancels a turn or a download; it only waits them out. Returns
     * whether it had to wait at all.
     */
    private suspend fun waitForQuiet(version: String, back: Boolean = false): Boolean {
        var announced: String? = null
        // Zero makes the first pass poll at once.
        var nextPoll = 0L
        var working = false
        var downloading = false
        var last: Long? = null
        var movedAt = now()
        while (true) {
            // Checked before polling, so a forced move never waits for even one poll.
            if (forced()) break
            if (now() >= nextPoll) {
                // A failed read treats the node as busy.
                working = runCatching { busy() }.getOrDefault(true)
                val who = if (working) runCatching { answering() }.getOrDefault(emptyList()) else emptyList()
                if (who != state.waitingFor) save { it.copy(waitingFor = who) }
                val mark = runCatching { downloads() }.getOrNull()
                // Only a non-null value that differs from the last read resets the clock. Null
                // leaves it alone, so a mark seen only once is timed from the start of the wait.
                if (mark != null && mark != last) movedAt = now()
                last = mark
                // With the default 30 min, a mark that reads the same for 30 min counts as stuck.
                val stuck = mark != null && now() - movedAt >= stallMs
                if (stuck && downloading) {
                    // Said once, when a stalled download stops holding the update.
                    log("node: a module's download has not moved for ${stallMs / 60000} min: not held for it")
                }
                // A stuck download stops holding the update. Because this was true on the poll
                // before, the stall message above is logged only once.
                downloading = mark != null && !stuck
                if (!working && !downloading) break
                nextPoll = now() + busyPollMs
            }
            // Visible either way, with the cause it is waiting on.
            val cause = if (downloading) "download" else "turns"
            if (announced != cause) {
                announced = cause
                if (downloading) {
                    log("node: $version is ready; waiting for a module's download to end")
                    save { it.copy(pending = version, blocker = Blocker.DOWNLOADING, rollingBack = back) }
                } else {
                    log("node: $version is ready; waiting for the agents to finish their turns")
                    save { it.copy(pending = version, blocker = Blocker.BUSY, rollingBack = back) }
                }
            }
            // Short, so forced() is answered promptly.
            delay(busyPollMs.coerceAtMost(1_000))
        }
        // Clears the list so a finished wait does not keep showing agents.
        if (state.waitingFor.isNotEmpty()) save { it.copy(waitingFor = emptyList()) }
        // An announcement happens only on a pass that did not break, so this means it waited.
        return announced != null
    }

    /** Removes, in the background, version directories outside the keep set and the installed one. */
    private fun removeOld() {
        // Skipped while a removal is still running or while a version is being tried.
        if (removing?.isActive == true || state.trying != null) return
        val keep = state.keep + setOfNotNull(host.installed()?.version)
        // An empty keep set returns here and never reaches removeVersionsExcept.
        if (keep.isEmpty()) return
        val extra = host.versions.listFiles { f -> f.isDirectory && f.name !in keep } ?: return
        if (extra.isEmpty()) return
        removing = scope.launch(Dispatchers.IO) { host.removeVersionsExcept(keep) }
    }

    companion object
}

/**
 * Why an update is not moving.
 */
enum class Blocker { NONE, DAK_UNREADABLE, BUSY, DOWNLOADING, RULES }
