package com.zenmerex.app.core.update

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.ScheduleWatch
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches for the moment a download/install **finishes** on any of the user's
 * active machines and raises one notification per module when it settles.
 *
 * It polls fast while something is moving and slowly otherwise: a module
 * leaving the downloading/checking states is the signal. A failed install
 * raises a "не установилось" ping with the reason instead. Alert-only — never
 * downloads or installs anything.
 */
class PackageWatch(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val onEvent: (PackageEvent) -> Unit,
    private val busyEveryMs: Long = 4_000,
    private val idleEveryMs: Long = 120_000,
    /**
     * Optional feed to mirror each package ping into, in addition to the
     * [onEvent] callback. When present, schedule pings are watched too.
     */
    private val feed: InboxFeed? = null,
) {
    data class PackageEvent(
        val title: String,
        val text: String,
        val key: String,
    )

    /** The comparable per-module view of one machine, used to diff two polls. */
    data class Snapshot(
        val host: String,
        val nodeVersion: String?,
        val nodeBusy: Boolean,
        /** moduleId → true while downloading/checking. */
        val working: Map<String, Boolean>,
        /** moduleId → installed right now. */
        val installed: Map<String, Boolean>,
        /** moduleId → human display name (for the ping title). */
        val titles: Map<String, String> = emptyMap(),
        /** moduleId → failure reason for modules currently in the failed state. */
        val failures: Map<String, String> = emptyMap(),
    ) {
        /**
         * Each downloading/checking module counts once, and an active node update adds one. For
         * example, two modules downloading plus a node update gives 3.
         */
        val busy: Int get() = working.values.count { it } + (if (nodeBusy) 1 else 0)
    }

    private var job: Job? = null
    // Schedule pings ride the same client and feed.
    private val schedules: ScheduleWatch? = feed?.let { ScheduleWatch(client, scope, it) }
    private var previous: Map<String, Snapshot> = emptyMap()

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (job?.isActive == true) return
        schedules?.start()
        job = scope.launch {
            while (isActive) {
                // A failed poll keeps the previous snapshot and busy count, so the next delay
                // follows the last good reading.
                val current = runCatching { snapshot() }.getOrNull()
                if (current != null) {
                    diff(previous, current).forEach {
                        onEvent(it)
                        feed?.addSystem(it.key, it.title, it.text, "packages")
                    }
                    // The map is replaced whole. A machine that drops out and later returns counts
                    // as first sight again.
                    previous = current
                    PackageActivity.set(current.values.sumOf { it.busy })
                }
                // Poll fast while anything is in flight; relax when quiet.
                val inFlight = PackageActivity.busy.value
                delay(if (inFlight > 0) busyEveryMs else idleEveryMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
        schedules?.stop()
        // The shared busy count is cleared so nothing keeps reporting activity after stopping.
        PackageActivity.set(0)
    }

    private suspend fun snapshot(): Map<String, Snapshot> {
        val out = linkedMapOf<String, Snapshot>()
        for (m in client.machines.value.values) {
            if (m.revoked || !m.active) continue
            // An exception or a non-Ok status leaves the module list empty for this machine.
            val status = runCatching { NodeModules.status(client, m.id) }.getOrNull() as? NodeModules.Status.Ok
            val node = runCatching { client.nodeUpdateState(m.id) }.getOrNull()
            val mods = status?.modules ?: emptyList()
            // Node version falls back from the update state, to the module status, to the
            // machine's CLI version.
            out[m.id] = Snapshot(
                host = m.host,
                nodeVersion = node?.version ?: status?.nodeVersion ?: m.cliVersion,
                nodeBusy = node?.active == true,
                working = mods.associate { it.id to (it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking) },
                installed = mods.associate { it.id to it.installed },
                titles = mods.associate { it.id to it.title },
                failures = mods
                    .filter { it.state == NodeModules.State.Failed }
                    .associate { it.id to (it.failure ?: it.errorCode ?: "не получилось") },
            )
        }
        return out
    }

    companion object {
        /**
         * What changed from [before] to [after] (per machine present in both).
         * A module that stopped working raises "Не установилось" with the
         * failure reason if it has one, otherwise "Установлено" if it is now
         * installed. Machines seen for the first time raise no ping. A newer
         * node version raises "ZenmeRex обновлён".
         */
        fun diff(
            before: Map<String, Snapshot>,
            after: Map<String, Snapshot>,
            at: Long = System.currentTimeMillis(),
        ): List<PackageEvent> {
            val events = mutableListOf<PackageEvent>()
            for ((id, now) in after) {
                // Only modules busy in the earlier poll are checked. A module missing from the
                // later poll reads null, not false, so it raises no ping.
                val was = before[id] ?: continue // first sight — don't ping for pre-existing state
                for ((mod, busy) in was.working) {
                    if (busy && now.working[mod] == false) {
                        val name = now.titles[mod] ?: was.titles[mod] ?: mod
                        val failure = now.failures[mod]
                        if (failure != null) {
                            events += PackageEvent(
                                title = "Не установилось: «$name»",
                                text = "${now.host}: $failure",
                                key = "pkg:$id:$mod:failed:${at / 86_400_000}",
                            )
                            // A failure reason takes precedence: the module gets no "Установлено"
                            // ping in the same poll.
                            continue
                        }
                        if (now.installed[mod] == true) {
                            events += PackageEvent(
                                title = "Установлено: «$name»",
                                text = now.host,
                                key = "pkg:$id:$mod:${at / 86_400_000}",
                            )
                        }
                    }
                }
                // Both versions must be known. The key includes the new version, so each version
                // gives a distinct key.
                if (was.nodeVersion != null && now.nodeVersion != null && NodeModules.nodeNewer(was.nodeVersion, now.nodeVersion)) {
                    events += PackageEvent(
                        title = "ZenmeRex обновлён",
                        text = "${now.host}: ${now.nodeVersion}",
                        key = "pkg:$id:node:${now.nodeVersion}",
                    )
                }
            }
            return events
        }
    }
}
