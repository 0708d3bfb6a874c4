package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.HJson
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Watches the computer's link to the relay and, while it stays down, restarts the tunnel or
 * the daemon with growing pauses between attempts. When the relay itself is down nothing is
 * restarted: the watch only waits for it.
 */
class NodeLinkWatch(
    /** Returns null when nothing can be judged; such a check only resets the bad streak. */
    private val check: suspend () -> Check?,
    /** Restarts the tunnel; false when nothing was restarted. */
    private val restartTunnel: suspend (reason: String) -> Boolean,
    /** Restarts the daemon, its sessions kept. */
    private val restartDaemon: suspend (reason: String) -> Unit,
    private val log: (String) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
    /** Where the journal is kept between runs; null keeps it in memory only. */
    private val journal: File? = null,
    /** Check interval while the link looks good. */
    val okEveryMs: Long = 60_000,
    /** Check interval while the link looks bad. */
    val downEveryMs: Long = 20_000,
    /** Grace before the very first action after the link went down. */
    val firstActionMs: Long = 3 * 60_000L,
    /** Pause after the first action, doubled after each next one up to [maxPauseMs]. */
    val nextActionMs: Long = 3 * 60_000L,
    /** Longest pause between actions. */
    val maxPauseMs: Long = 60 * 60_000L,
    /** How many times a day the daemon may be restarted. */
    val daemonPerDay: Int = 6,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
    /** What one check saw of the link. */
    data class Check(
        /** Whether the server answers. */
        val relay: Boolean,
        /** Whether the broker answers directly, bypassing the tunnel; null when unknown. */
        val direct: Boolean?,
        /** Whether the daemon is on line at the relay; null when unknown. */
        val daemonOnLine: Boolean?,
        /** Whether the link goes through a tunnel. */
        val viaTunnel: Boolean,
        /** Whether the server answers directly, bypassing the tunnel; null when unknown. */
        val relayDirect: Boolean? = null,
    ) {
        /** Whether it is the relay itself that is down, so that restarting anything here cannot help. */
        val relayDown: Boolean get() = !relay &&
            direct != false && (!viaTunnel || relayDirect == false)
    }

    /** What gets restarted. */
    enum class Step { Tunnel, Daemon }

    /** One restart that was made. */
    data class Action(val at: Long, val step: Step, val reason: String)

    /** What is kept on disk between runs. */
    data class Journal(val downSince: Long?, val lastOkAt: Long?, val actions: List<Action>, val waiting: Boolean = false)

    private var lastCheckAt = 0L
    /** How many bad checks came in a row. Two are needed before the link counts as down. */
    private var badInRow = 0
    /** When the first bad check of the current streak was. */
    private var firstBadAt: Long? = null

    /** Since when the link is down; null while it is up. */
    var downSince: Long? = null
        private set

    /** When the link last looked good. */
    var lastOkAt: Long? = null
        private set

    /** Earliest time of the next action. */
    private var nextActionAt = 0L

    /** Current pause between actions; doubles after each one, up to [maxPauseMs]. */
    private var pauseMs = 0L

    /** The last step taken during this outage. */
    private var lastStep: Step? = null

    /** How many times this outage restarted the tunnel, how many times the daemon. */
    private var tunnelSteps = 0
    private var daemonSteps = 0

    /** When the daemon was restarted during the last day. */
    private val daemonTimes = ArrayDeque<Long>()

    /** The latest actions, at most [KEPT]. */
    private val actions = ArrayDeque<Action>()
    /** Whether the daily daemon limit was already logged during this outage. */
    private var limitSaid = false

    /** Whether the down network was already logged during this outage. */
    private var networkSaid = false

    /** Whether the watch is waiting for the relay itself. */
    private var waiting = false

    /** Whether the last check looked bad. */
    private var lastLookBad = false

    private var journalWritten = false

    init {
        // Only lastOkAt and the action list are taken back from the journal. downSince and waiting
        // start afresh, so after a restart an outage has to be seen again by two bad checks.
        journal?.let { readJournal(it) }?.let { j ->
            lastOkAt = j.lastOkAt
            actions.addAll(j.actions.takeLast(KEPT))
        }
    }

    /** Whether the link is down and the last check still saw it so. */
    val down: Boolean get() = downSince != null && lastLookBad

    /** Whether a check is due: the interval is shorter while the link looks bad. */
    fun due(): Boolean = now() - lastCheckAt >=
        if (badInRow > 0 || downSince != null) downEveryMs else okEveryMs

    /** Runs one check if it is due and acts on what it saw. */
    suspend fun tick() {
        if (!due()) return
        val t = now()
        lastCheckAt = t
        // lastCheckAt is set before the check runs, so a slow or throwing check still waits a full
        // interval before the next one.
        val c = check()
        if (c == null) {
            // downSince is kept here, but the streak is cleared. After an inconclusive check, two
            // more bad checks are needed before any action resumes.
            forget()
            // journalWritten makes sure each run writes the journal at least once, even when
            // nothing changed.
            if (!journalWritten) save()
            return
        }
        // Good only when the server answers and the daemon is not known to be off line.
        if (c.relay && c.daemonOnLine != false) {
            up(t)
            return
        }
        lastLookBad = true
        badInRow += 1
        if (firstBadAt == null) firstBadAt = t
        if (badInRow < 2) {
            // A single hiccup is not an occasion.
            if (!journalWritten) save()
            return
        }
        if (downSince == null) {
            // The outage is dated from the first bad check, not the second. For example, bad at
            // 10:00:00 and again at 10:00:20 gives downSince 10:00:00 and a first action no
            // earlier than 10:03 with the default three-minute grace.
            downSince = firstBadAt
            log("node: no link to the relay since ${clock(firstBadAt!!)} (${what(c)})")
            nextActionAt = firstBadAt!! + firstActionMs
            pauseMs = nextActionMs
            save()
        }
        if (c.relayDown) {
            waitForRelay(c)
            return
        }
        // The relay itself is not what is down any more: stop waiting for it.
        if (waiting) {
            waiting = false
            save()
        }
        // This is only reached when the relay itself is not down, so waiting never delays an
        // action that is due.
        if (t < nextActionAt) return
        act(c, t)
    }

    /** Logs once and leaves the tunnel and the daemon alone while the relay itself is down. */
    private fun waitForRelay(c: Check) {
        if (waiting) return
        log("node: the relay itself does not answer (${what(c)}) — waiting for it, the tunnel and the daemon are left as they are")
        waiting = true
        save()
    }

    private suspend fun act(c: Check, t: Long) {
        // Whole minutes, rounded down: 179 999 ms gives 2.
        val minutes = (t - downSince!!) / 60_000
        // The broker does not answer directly either. When this holds, restarting the daemon is
        // never chosen.
        val networkDown = !c.relay && c.direct == false
        // Drop daemon restarts older than a day.
        while (daemonTimes.isNotEmpty() && t - daemonTimes.first() > DAY_MS) daemonTimes.removeFirst()
        val daemonLeft = daemonTimes.size < daemonPerDay
        // The tunnel first; the daemon only after a tunnel restart, and never while the network is down.
        val step = when {
            // While the daemon may still be restarted, steps alternate tunnel, daemon, tunnel,
            // daemon. If the network is down or the daily limit is reached, the tunnel is tried
            // every time. When the relay answers but the daemon does not, only the daemon is
            // restarted.
            c.viaTunnel && !c.relay && (lastStep != Step.Tunnel || networkDown || !daemonLeft) -> Step.Tunnel
            daemonLeft && !networkDown -> Step.Daemon
            else -> null
        }
        if (networkDown && !networkSaid) {
            log("node: the broker does not answer this computer directly either — the network is down; the daemon is left as it is")
            networkSaid = true
        }
        if (!daemonLeft && !limitSaid) {
            // The oldest restart in the window frees a slot one day after it was made.
            log("node: the daemon was started anew $daemonPerDay times in a day — not again until ${clock(daemonTimes.first() + DAY_MS)}")
            limitSaid = true
        }
        if (step == null) {
            // Nothing to restart: only push the next attempt back.
            nextActionAt = t + pauseMs
            // With the defaults, pauses go 3, 6, 12, 24, 48 and then 60 minutes. This doubling
            // happens even when no step is taken.
            pauseMs = (pauseMs * 2).coerceAtMost(maxPauseMs)
            save()
            return
        }
        if (step == Step.Tunnel) {
            val reason = "нет связи с сервером $minutes мин: ${what(c)}"
            // A tunnel restart that did not happen is not recorded, but still counts as the last step.
            if (restartTunnel(reason)) record(Action(t, Step.Tunnel, reason)) else lastStep = Step.Tunnel
        } else {
            val reason = "нет связи с сервером $minutes мин: ${what(c)}" +
                if (lastStep == Step.Tunnel) "; новый туннель не помог" else ""
            // Counted towards the daily limit before the restart itself.
            daemonTimes.addLast(t)
            restartDaemon(reason)
            record(Action(t, Step.Daemon, reason))
        }
        nextActionAt = t + pauseMs
        pauseMs = (pauseMs * 2).coerceAtMost(maxPauseMs)
        save()
    }

    private fun record(a: Action) {
        lastStep = a.step
        if (a.step == Step.Tunnel) tunnelSteps++ else daemonSteps++
        actions.addLast(a)
        // Oldest actions go first, so at most KEPT are kept in memory and on disk.
        while (actions.size > KEPT) actions.removeFirst()
        log(
            "node: " +
                (if (a.step == Step.Tunnel) "the tunnel starts anew" else "the daemon starts anew, its sessions kept") +
                " — ${a.reason}",
        )
    }

    private fun up(t: Long) {
        val was = downSince
        if (was != null) {
            val steps = listOfNotNull(
                "tunnel restarted ${tunnelSteps}×".takeIf { tunnelSteps > 0 },
                "daemon restarted ${daemonSteps}×".takeIf { daemonSteps > 0 },
            ).joinToString(", ").ifEmpty { "by itself" }
            log("node: the relay is in reach again after ${(t - was) / 60_000} min ($steps)")
        }
        lastOkAt = t
        // Saved only when something changed, or when nothing was saved yet.
        val changed = was != null || badInRow > 0 || waiting
        lastLookBad = false
        waiting = false
        badInRow = 0
        firstBadAt = null
        downSince = null
        lastStep = null
        tunnelSteps = 0
        daemonSteps = 0
        limitSaid = false
        networkSaid = false
        if (changed || !journalWritten) save()
    }

    /** A check that could not judge says nothing about the link. */
    private fun forget() {
        badInRow = 0
        firstBadAt = null
        lastLookBad = false
    }

    /** Describes what the check saw, for the log. */
    private fun what(c: Check): String = when {
        !c.relay && c.viaTunnel -> "сервер не отвечает через туннель" +
            when (c.direct) {
                true -> ", напрямую посредник отвечает" + when (c.relayDirect) {
                    true -> ", сервер тоже"
                    false -> ", а сервер нет"
                    else -> ""
                }
                false -> ", напрямую тоже не отвечает"
                else -> ""
            }
        !c.relay -> "сервер не отвечает"
        else -> "сервер отвечает, а служба ZenmeRex не на связи"
    }

    // Times are written as day.month hour:minute in the configured zone, without a year.
    private fun clock(ms: Long): String = DateTimeFormatter.ofPattern("dd.MM HH:mm")
        .withZone(zone).format(Instant.ofEpochMilli(ms))

    /** The state as it would be saved. */
    fun journalNow(): Journal = Journal(downSince, lastOkAt, actions.toList(), waiting)

    private fun save() {
        journalWritten = true
        val journal = journal ?: return
        // A failed write is dropped, and the state in memory stays as it is.
        runCatching { writeJournal(journal, journalNow()) }
    }

    companion object {
        const val FILE = "link-watch.json"
        private const val DAY_MS = 24 * 3600_000L

        /** How many actions are kept. */
        private const val KEPT = 20

        fun writeJournal(file: File, j: Journal) {
            val json = buildJsonObject {
                // Null fields are left out, and waiting is written only when true. readJournal
                // takes a missing key as null or false.
                j.downSince?.let { put("downSince", it) }
                j.lastOkAt?.let { put("lastOkAt", it) }
                if (j.waiting) put("waiting", true)
                put("actions", buildJsonArray {
                    for (a in j.actions) add(buildJsonObject {
                        put("at", a.at)
                        put("step", a.step.name)
                        put("reason", a.reason)
                    })
                })
            }
            writeAtomically(file, json.toString())
        }

        /** Null when the file cannot be read or parsed; unreadable actions are skipped. */
        fun readJournal(file: File): Journal? = runCatching {
            // A root that is not an object throws here, and the whole read then yields null.
            val root = HJson.parseToJsonElement(file.readText()) as JsonObject
            val actions = (root["actions"] as? JsonArray).orEmpty().mapNotNull { e ->
                val o = e as? JsonObject ?: return@mapNotNull null
                val step = (o["step"] as? JsonPrimitive)?.contentOrNull
                    ?.let { runCatching { Step.valueOf(it) }.getOrNull() } ?: return@mapNotNull null
                // A missing or non-numeric "at" becomes 0, and a missing reason becomes an empty
                // string. Only an unknown step drops the action.
                Action((o["at"] as? JsonPrimitive)?.longOrNull ?: 0,
                    step, (o["reason"] as? JsonPrimitive)?.contentOrNull ?: "")
            }
            Journal(
                downSince = (root["downSince"] as? JsonPrimitive)?.longOrNull,
                lastOkAt = (root["lastOkAt"] as? JsonPrimitive)?.longOrNull,
                actions = actions,
                waiting = (root["waiting"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }.getOrNull()
    }
}
