package com.zenmerex.desktop.node

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.net.TunnelRoute
import com.zenmerex.app.core.sync.NodeRestart
import com.zenmerex.app.core.update.NodeUpdateAsk
import com.zenmerex.app.core.update.NodeUpdateState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.File
import java.net.URLEncoder
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * Answers the restart and update requests that other devices leave for this machine in the
 * relay's KV store, publishes the node's update state there, watches the link to the relay
 * and restarts the daemon when it stops answering its pings.
 */
class NodeRemote(
    private val scope: CoroutineScope,
    /** The current machine: its relay token, its id and the daemon's coordinates. */
    private val link: () -> CliLink?,
    /** The running daemon: its pid and start time. */
    private val daemon: () -> Pair<Long, Long>?,
    private val onLine: () -> Boolean,
    /** The URL of the relay with the KV store. */
    private val relayUrl: () -> String?,
    /** Restarts the node; the number of ended processes, `null` when it could not. */
    private val restart: suspend (String, Boolean) -> Int?,
    /** Ids of the restart requests already handled. */
    private val handledFile: File,
    internal val log: (String) -> Unit = {},
    private val http: Http = Http.Default,
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val pollMs: Long = 15_000L,
    private val pingEveryMs: Long = 30_000L,
    private val pingFailures: Int = 3,
    private val graceMs: Long = 90_000L,
    private val silentMs: Long = 10 * 60_000L,
    private val watchdogPauseMs: Long = 30 * 60_000L,
    private val watchdogMaxPauseMs: Long = 4 * 3_600_000L,
    private val watchdogPerDay: Int = 4,
    private val onLineWaitMs: Long = 3 * 60_000L,
    private val onLinePollMs: Long = 2_000L,
    /** The root of NodeUpdater's state; `null` turns the update requests and state off. */
    private val updateRoot: File? = null,
    /** The running version, passed into the published update state. */
    private val version: () -> String? = { null },
    /** How often the update state is published while an update is under way. */
    private val busyStateEveryMs: Long = 3_000L,
    /** How often the update state is published otherwise. */
    private val stateEveryMs: Long = 60_000L,
    /** The node's tunnel route, whose broker is probed when the relay does not answer. */
    private val tunnelRoute: () -> TunnelRoute? = { null },
    private val restartTunnel: suspend (String) -> Boolean = { false },
    /** Restarts the daemon alone. */
    private val restartDaemon: suspend (String) -> Unit = {},
    /** Journal of [NodeLinkWatch]. */
    linkJournal: File? = null,
    /** Whether the link is to be watched at all. */
    private val linkWatched: () -> Boolean = { true },
    /** The URL of the relay on the tunnel's public side. */
    private val publicRelayUrl: () -> String? = { null },
) {
    /** The machine's relay token and id, and the daemon's pid, port and control token. */
    data class CliLink(
        val machineId: String,
        val token: String,
        val daemonPid: Long?,
        val httpPort: Int?,
        val controlToken: String?,
    )

    /** HTTP calls to the relay and to the daemon. */
    interface Http {
        /** The status code and the response body. */
        suspend fun call(
            method: String,
            url: String,
            headers: Map<String, String>,
            body: String?,
            timeoutMs: Long,
        ): Pair<Int, String>

        object Default : Http {
            internal val client by lazy {
                OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .build()
            }

            override suspend fun call(
                method: String,
                url: String,
                headers: Map<String, String>,
                body: String?,
                timeoutMs: Long,
            ): Pair<Int, String> = withContext(Dispatchers.IO) {
                val request = Request.Builder()
                    .url(url)
                    .apply { headers.forEach { (name, value) -> header(name, value) } }
                    .method(method, body?.toRequestBody())
                    .build()
                // Each call uses a client derived from the shared one, with its own call timeout
                // on top of the 10-second connect timeout.
                client.newBuilder()
                    .callTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                    .build()
                    .newCall(request)
                    .execute()
                    .use { response ->
                        response.code to (response.body?.string().orEmpty())
                    }
            }
        }
    }

    /** The running tick; a new tick is not started while it is active. */
    internal var pending: Job? = null
        private set
    // These start at zero, so the first tick finds every step due.
    internal var lastPoll = 0L
    internal var lastPing = 0L
    private var failedPings = 0

    /** Since when the current streak of failed pings has lasted. */
    private var silentSince: Long? = null
    private val watchdogRestarts = ArrayDeque<Long>()

    /** Before this moment the watchdog does not restart the daemon. */
    private var nextWatchdogAt = 0L

    /** Pause after a watchdog restart; doubles with each restart up to [watchdogMaxPauseMs]. */
    private var watchdogPause = watchdogPauseMs

    /** Whether the held-back restart has been logged already. */
    private var holdSaid = false

    /** The daemon (pid and start time) the ping counters belong to; another one resets them. */
    private var watchedDaemon: Pair<Long, Long>? = null

    /** The last read failure logged, so that a repeat is not logged again. */
    private var pollFailureSaid: String? = null

    /** The last write failure logged, so that a repeat is not logged again. */
    private var writeFailureSaid: String? = null
    internal var lastState = 0L
    private var lastStateValue: NodeUpdateState? = null
    private var stateVersion: Long? = null

    internal val linkWatch = NodeLinkWatch(::linkCheck, restartTunnel, restartDaemon, log, now, linkJournal)

    val linkDownSince: Long?
        get() = linkWatch.downSince

    /**
     * Called from the node's polling loop. Returns right away; whatever is due runs in its
     * own job, and only one such job runs at a time.
     */
    fun tick() {
        // A tick that finds the previous job still running does nothing, so the polls, pings and
        // probes never overlap and the counters below are touched by one job at a time.
        if (pending?.isActive == true) return
        val t = now()
        val pollDue = t - lastPoll >= pollMs
        val pingDue = t - lastPing >= pingEveryMs
        // While an update is under way its state is published more often.
        val stateDue = updateRoot != null &&
            t - lastState >= (if (updateStateBusy()) busyStateEveryMs else stateEveryMs)
        val linkDue = linkWatch.due()
        if (!pollDue && !pingDue && !stateDue && !linkDue) return
        // Inside the job the steps run in this fixed order, so a slow restart request delays the
        // ping and the state publication of the same tick.
        pending = scope.launch {
            if (pollDue) {
                // The due times are stamped with the time each step starts, not with the tick's
                // time, so a long step pushes the next one back.
                lastPoll = now()
                pollUpdateAsk()
                poll()
            }
            if (pingDue) {
                lastPing = now()
                watch()
            }
            if (stateDue) {
                lastState = now()
                publishUpdateState()
            }
            if (linkDue) linkWatch.tick()
        }
    }

    /** What [NodeLinkWatch] needs to judge the link; `null` when it should not judge now. */
    internal suspend fun linkCheck(): NodeLinkWatch.Check? {
        // Without a running daemon nothing is judged.
        val (_, startedAt) = daemon() ?: return null
        // A fresh daemon gets its grace time, and nothing is judged while versions switch.
        if (now() - startedAt < graceMs) return null
        if (switchingVersions()) return null
        if (!linkWatched()) return null
        val base = relayUrl()?.trimEnd('/') ?: return null
        val relayHealthy = probeRelay(base)
        val route = tunnelRoute()
        // The broker is asked only when the relay does not answer.
        val brokerUp = when {
            relayHealthy -> null
            route == null -> null
            else -> probeBroker(route)
        }
        // The public relay is asked only when the broker answers.
        val directUp = when {
            // The public relay is asked only when the broker answers and a route exists; otherwise
            // it stays `null`.
            brokerUp != true || route == null -> null
            else -> probePublicLink()
        }
        return NodeLinkWatch.Check(relayHealthy, brokerUp, onLine(), route != null, directUp)
    }

    /** Is the relay up: any answer below 500 counts. */
    private suspend fun probeRelay(base: String): Boolean =
        try {
            val (code, _) = http.call("GET", "$base/health", emptyMap(), null, PROBE_TIMEOUT_MS)
            // Any status below 500 means the relay answered, even when it refused the request.
            code in 200..499
        } catch (e: Throwable) {
            false
        }

    /** Does the tunnel broker answer its health check. */
    private suspend fun probeBroker(route: TunnelRoute): Boolean =
        try {
            val (code, _) = http.call("GET", "${route.broker.trimEnd('/')}/tunnel/v1/health", emptyMap(), null, PROBE_TIMEOUT_MS)
            code == 200
        } catch (e: Throwable) {
            false
        }

    /** Is the relay on the tunnel's public side up; `null` when there is none. */
    private suspend fun probePublicLink(): Boolean? {
        val base = publicRelayUrl()?.trimEnd('/') ?: return null
        return try {
            val (code, _) = http.call("GET", "$base/health", emptyMap(), null, PROBE_TIMEOUT_MS)
            code in 200..499
        } catch (e: Throwable) {
            false
        }
    }

    /** Is the node trying another version. */
    private fun switchingVersions(): Boolean {
        val root = updateRoot ?: return false
        val state = NodeUpdater.read(root) ?: return false
        // This is narrower than `updateStateBusy`: only trying another version holds back the link
        // checks.
        return state.phase == "trying" || state.trying != null
    }

    /** Is an update under way. */
    private fun updateStateBusy(): Boolean {
        val root = updateRoot ?: return false
        val state = NodeUpdater.read(root) ?: return false
        return state.phase != "idle" || state.trying != null
    }

    /** The node's update state as other devices see it, stamped with the current time. */
    internal fun updateStateNow(): NodeUpdateState? {
        val root = updateRoot ?: return null
        // When the updater state cannot be read, a default state is published.
        val state = NodeUpdater.read(root) ?: NodeUpdater.State()
        return with(NodeUpdater) { state.toShared(version()) }.copy(at = now())
    }

    /** Carries out a restart another device asked for. */
    internal suspend fun poll() {
        val link = link() ?: return
        val base = relayUrl()?.trimEnd('/') ?: return
        val key = NodeRestart.key(link.machineId)
        val encoded = URLEncoder.encode(key, Charsets.UTF_8)
        val (code, body) = try {
            http.call("GET", "$base/v1/kv/$encoded", auth(link), null, KV_TIMEOUT_MS)
        } catch (e: Throwable) {
            // -1 marks no answer; the body then holds the error text for the log.
            Pair(-1, e.message ?: e.javaClass.simpleName)
        }
        // 404: no restart has been asked for.
        if (code == 404) {
            pollFailureSaid = null
            return
        }
        if (code != 200) {
            val said = if (code == -1) "no answer ($body)" else "HTTP $code"
            // A failure is logged once until a different failure or a success.
            if (pollFailureSaid != said) log("node: could not read the restart record: $said")
            pollFailureSaid = said
            return
        }
        pollFailureSaid = null
        // A body that is not a JSON object, or lacks the version or value, is dropped without a
        // log.
        val obj = try { HJson.parseToJsonElement(body) as JsonObject } catch (e: Throwable) { return }
        val valueVersion = (obj["version"] as? JsonPrimitive)?.longOrNull ?: return
        val encrypted = (obj["value"] as? JsonPrimitive)?.contentOrNull ?: return
        val record = NodeRestart.fromValue(encrypted) ?: return
        // An answered or already handled request is left alone.
        if (record.phase != null || record.id in handled()) return
        // A request older than ten minutes is answered as failed instead of carried out.
        val age = now() - record.at
        // Integer minutes: a request 25.9 minutes old is reported as 25. The expired request
        // counts as handled only when the failed answer was written.
        if (age > 10 * 60_000L) {
            val expired = record.answered(
                NodeRestart.Phase.Failed,
                now(),
                "команда устарела: компьютер получил её через ${age / 60_000} мин",
            )
            // Every write carries the version just read, so a write fails when another device
            // changed the record in between.
            val expiredVersion = write(link, key, expired, valueVersion)
            if (expiredVersion != null) remember(record.id)
            return
        }
        val accepted = record.answered(NodeRestart.Phase.Accepted, now())
        // The request counts as handled only once its acceptance is written.
        val version = write(link, key, accepted, valueVersion) ?: return
        remember(record.id)
        val by = record.by ?: "another device"
        log("node: restart asked by $by")
        val restarting = record.answered(NodeRestart.Phase.Restarting, now())
        // When the restarting mark is not written, the next write still uses the accepted version.
        val restartingVersion = write(link, key, restarting, version) ?: version
        // The flag passed to the restart is false only when a daemon runs and does not answer its ping.
        val daemonSilent = daemon()?.let { (daemonPid, _) -> answers(daemonPid) == false } ?: false
        // `null` from the restart means it could not run; the request is answered as failed and
        // nothing is awaited.
        val ended = restart("по команде с другого устройства", !daemonSilent) ?: run {
            write(
                link,
                key,
                record.answered(NodeRestart.Phase.Failed, now(), "ZenmeRex на этом компьютере выключен"),
                restartingVersion,
            )
            return
        }

        val back = waitOnLine()
        val outcome = if (back) {
            record.answered(
                NodeRestart.Phase.Done,
                now(),
                "завершено процессов: $ended",
            )
        } else {
            record.answered(
                NodeRestart.Phase.Failed,
                now(),
                "служба ZenmeRex не вышла на связь за ${onLineWaitMs / 60_000} мин",
            )
        }

        // The outcome is written only while the record still holds this request, at its current version.
        val fresh = try {
            // The link is read again because the restart may have changed it; the old one is used
            // when there is none.
            http.call("GET", "$base/v1/kv/$encoded", auth(this.link() ?: link), null, KV_TIMEOUT_MS)
        } catch (e: Throwable) {
            null
        }
        val current = if (fresh != null && fresh.first == 200) {
            try { HJson.parseToJsonElement(fresh.second) as JsonObject } catch (e: Throwable) { null }
        } else {
            null
        }
        // When the record cannot be read again, the outcome is written at the restarting version.
        val currentVersion = (current?.get("version") as? JsonPrimitive)?.longOrNull ?: restartingVersion
        val currentId = (current?.get("value") as? JsonPrimitive)?.contentOrNull
            ?.let { NodeRestart.fromValue(it)?.id }
        // The outcome is also written when the current request id cannot be read; only a different
        // request id holds it back.
        if (currentId == null || currentId == record.id) write(this.link() ?: link, key, outcome, currentVersion)

        log("node: restart ${if (back) "done" else "failed"} ($ended process(es) ended)")
    }

    /** Writes the restart record at [version]; the new version, `null` when not written. */
    private suspend fun write(link: CliLink, key: String, record: NodeRestart, version: Long): Long? =
        putValue(link, key, record.toValue(), version, what = "the restart record")

    /**
     * Writes [value] under [key] at [version]; the version the relay reports, or `version + 1`
     * when it reports none. `null` when the write failed.
     */
    private suspend fun putValue(link: CliLink, key: String, value: String, version: Long, what: String = "the update state"): Long? {
        val base = relayUrl()?.trimEnd('/') ?: return null
        // A single mutation: `{"mutations":[{"key":…,"value":…,"version":…}]}`.
        val payload = buildJsonObject {
            put("mutations", buildJsonArray {
                add(buildJsonObject {
                    put("key", key)
                    put("value", value)
                    put("version", version)
                })
            })
        }.toString()
        val (code, responded) = try {
            http.call("POST", "$base/v1/kv", auth(link) + ("content-type" to "application/json"), payload, KV_TIMEOUT_MS)
        } catch (e: Throwable) {
            putValueSaid("node: could not write $what: ${e.message}")
            return null
        }
        if (code != 200) {
            putValueSaid("node: $what was not written: HTTP $code")
            return null
        }
        // A success clears the remembered failure, so the next failure is logged again.
        writeFailureSaid = null
        val written = try {
            val results = (HJson.parseToJsonElement(responded) as JsonObject)["results"] as JsonArray
            ((results.first() as JsonObject)["version"] as JsonPrimitive).longOrNull
        } catch (e: Throwable) {
            null
        }
        // Example: a write at version 5 whose answer has no version returns 6.
        return written ?: (version + 1)
    }

    private fun putValueSaid(text: String) {
        if (writeFailureSaid != text) log(text)
        writeFailureSaid = text
    }

    private fun auth(link: CliLink) = mapOf("authorization" to "Bearer ${link.token}")

    /** Pings the daemon and restarts it once it has stayed silent for too long. */
    internal suspend fun watch() {
        val state = daemon()
        if (state == null) {
            failedPings = 0
            silentSince = null
            watchedDaemon = null
            return
        }
        val (pid, startedAt) = state
        // Another pid or start time means another daemon, so its silence starts from zero.
        if (state != watchedDaemon) {
            watchedDaemon = state
            failedPings = 0
            silentSince = null
        }
        // A daemon younger than the grace time is not pinged.
        if (now() - startedAt < graceMs) return
        // When the link does not describe this daemon, the counters are left as they are.
        val alive = answers(pid) ?: return
        val t = now()
        if (alive) {
            silentSince?.let { since -> log("node: the daemon $pid answers again after ${(t - since) / 1000} s") }
            failedPings = 0
            silentSince = null
            // The pause falls back only after a quiet stretch as long as the pause itself.
            if (t >= nextWatchdogAt + watchdogPause) watchdogPause = watchdogPauseMs
            return
        } else {
            failedPings++
            val since = silentSince ?: t.also { silentSince = it }
            val silent = t - since
            log("node: the daemon $pid did not answer ($failedPings, silent ${silent / 1000} s of ${silentMs / 1000})")
            // Both limits must be reached. With the defaults the ten silent minutes come last: the
            // third failure arrives about a minute after the first.
            if (failedPings < pingFailures || silent < silentMs) return
            // Only the restarts of the last day count against the daily limit.
            while (watchdogRestarts.isNotEmpty() && t - watchdogRestarts.first() > DAY_MS) {
                watchdogRestarts.removeFirst()
            }
            if (t < nextWatchdogAt || watchdogRestarts.size >= watchdogPerDay) {
                if (!holdSaid) {
                    // The next restart waits for the later of the pause end and the moment the
                    // oldest restart leaves the day window. This is logged once until the next
                    // watchdog restart.
                    val nextAt = maxOf(nextWatchdogAt, (watchdogRestarts.firstOrNull() ?: t) + DAY_MS)
                    log("node: the daemon $pid does not answer; not restarted now — ${watchdogRestarts.size} restart(s) in a day, the next not before ${Instant.ofEpochMilli(nextAt)}")
                }
                holdSaid = true
                return
            }
            holdSaid = false
            failedPings = 0
            silentSince = null
            watchdogRestarts.addLast(t)
            nextWatchdogAt = t + watchdogPause
            // With the defaults the pauses after successive restarts are 30, 60, 120 and then 240
            // minutes, which is also the cap.
            watchdogPause = (watchdogPause * 2).coerceAtMost(watchdogMaxPauseMs)
            log("node: the daemon $pid has not answered for ${silent / 1000} s — restarting the daemon, its sessions kept")
            restartDaemon("служба ZenmeRex не отвечала")
        }
    }

    /**
     * Does the daemon [daemonPid] answer its ping; `null` when the link does not describe
     * that daemon or lacks its port or control token.
     */
    private suspend fun answers(daemonPid: Long): Boolean? {
        val link = link() ?: return null
        // The ping goes out only when the link describes this very pid; otherwise its port and
        // token may belong to another daemon.
        if (link.daemonPid == null || daemonPid != link.daemonPid ||
            link.httpPort == null || link.controlToken == null) return null
        return try {
            val (code, _) = http.call(
                "POST",
                "http://127.0.0.1:${link.httpPort}/ping",
                mapOf(
                    "x-happier-daemon-token" to link.controlToken,
                    "content-type" to "application/json",
                ),
                "{}",
                PING_TIMEOUT_MS,
            )
            code == 200
        } catch (e: Throwable) {
            false
        }
    }

    /** Carries out an update another device asked for. */
    internal suspend fun pollUpdateAsk() {
        val root = updateRoot ?: return
        val link = link() ?: return
        val base = relayUrl()?.trimEnd('/') ?: return
        val key = NodeUpdateState.askKey(link.machineId)
        val url = "$base/v1/kv/${URLEncoder.encode(key, Charsets.UTF_8)}"
        val (code, body) = try {
            http.call("GET", url, auth(link), null, KV_TIMEOUT_MS)
        } catch (e: Throwable) {
            return
        }
        if (code != 200) return
        val obj = try {
            HJson.parseToJsonElement(body) as JsonObject
        } catch (e: Throwable) {
            return
        }
        val valueVersion = (obj["version"] as? JsonPrimitive)?.longOrNull ?: return
        val encrypted = (obj["value"] as? JsonPrimitive)?.contentOrNull ?: return
        val ask = NodeUpdateAsk.fromValue(encrypted) ?: return
        val marker = File(root, "node-update-ask-handled.txt")
        val handled = try {
            marker.readLines().map { it.trim() }.toSet()
        } catch (e: Throwable) {
            emptySet()
        }
        if (ask.phase != null || ask.id in handled) return

        // A request older than ten minutes is answered as failed instead of carried out.
        val age = now() - ask.at
        val answer = if (age > 10 * 60_000L) {
            ask.copy(
                phase = "failed",
                message = "команда устарела: компьютер получил её через ${age / 60_000} мин",
            )
        } else {
            ask.copy(phase = "accepted")
        }
        // The answer is written first. When that write fails, the marker is not updated, so the
        // request is tried again on the next poll.
        putValue(link, key, answer.toValue(), valueVersion, what = "the answer to «update now»") ?: return
        try {
            // The marker keeps the last 20 ids.
            writeAtomically(marker, (handled.toList() + ask.id).takeLast(HANDLED_KEPT).joinToString("\n", postfix = "\n"))
        } catch (e: Throwable) {
            // The answered request is skipped by its phase anyway.
        }
        if (answer.phase == "accepted") {
            val what = if (ask.back) "the version before" else "update now"
            val by = ask.by ?: "another device"
            val force = if (ask.force) " (confirmed)" else ""
            val retry = if (ask.retry) " (try again)" else ""
            log("node: $what asked by $by$force$retry")
            // The update is requested only after the acceptance is written.
            NodeUpdater.requestUpdateNow(root, ask.force, ask.retry, ask.back)
        }
    }

    /**
     * Publishes the node's update state. An unchanged state is published again only after
     * [stateEveryMs].
     */
    internal suspend fun publishUpdateState() {
        val state = updateStateNow() ?: return
        val link = link() ?: return
        val last = lastStateValue
        // The stamp is ignored when comparing, so only a changed state or an elapsed
        // [stateEveryMs] publishes again.
        if (last != null && last.copy(at = 0L) == state.copy(at = 0L) && now() - last.at < stateEveryMs) return
        val key = NodeUpdateState.stateKey(link.machineId)
        val base = relayUrl()?.trimEnd('/') ?: return
        // The remembered version is tried first; when that write fails, the record's current version.
        val guess = stateVersion ?: currentVersion(base, key, link)
        val result = putValue(link, key, state.toValue(), guess)
            ?: putValue(link, key, state.toValue(), currentVersion(base, key, link))
        // On failure neither value changes, so the next due tick tries again.
        if (result != null) {
            stateVersion = result
            lastStateValue = state
        }
    }

    /** The current version of the record under [key]; -1 when it cannot be read. */
    private suspend fun currentVersion(base: String, key: String, link: CliLink): Long {
        val (code, body) = try {
            http.call("GET", "$base/v1/kv/${URLEncoder.encode(key, Charsets.UTF_8)}", auth(link), null, KV_TIMEOUT_MS)
        } catch (e: Throwable) {
            return -1
        }
        if (code != 200) return -1
        val obj = try { HJson.parseToJsonElement(body) as JsonObject } catch (e: Throwable) { null }
        return (obj?.get("version") as? JsonPrimitive)?.longOrNull ?: -1
    }

    /** Ids of the restart requests already handled. */
    private fun handled(): Set<String> = try {
        handledFile.readLines().map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    } catch (e: Throwable) {
        emptySet()
    }

    /** Adds [id] to the handled ids, keeping the last [HANDLED_KEPT]. */
    private fun remember(id: String) {
        // Ids are appended in order; the oldest fall off past 20.
        val kept = (handled().toList() + id).takeLast(HANDLED_KEPT)
        try {
            writeAtomically(handledFile, kept.joinToString("\n", postfix = "\n"))
        } catch (e: Throwable) {
            // Best effort.
        }
    }

    /** Waits up to [onLineWaitMs] for [onLine] to report true. */
    private suspend fun waitOnLine(): Boolean {
        var waited = 0L
        // With the defaults this checks 90 times, two seconds apart.
        while (waited < onLineWaitMs) {
            if (onLine()) return true
            delay(onLinePollMs)
            waited += onLinePollMs
        }
        // One last check after the full wait.
        return onLine()
    }

    companion object {
        const val PING_TIMEOUT_MS = 10_000L

        private const val DAY_MS = 86_400_000L

        const val KV_TIMEOUT_MS = 20_000L

        const val PROBE_TIMEOUT_MS = 15_000L

        private const val HANDLED_KEPT = 20

        /**
         * Reads the machine's link from the CLI's files: the server directory whose daemon
         * state has [daemonPid], else the one with the newest `access.key`.
         */
        fun readCliLink(cliHome: File, daemonPid: Long?): CliLink? {
            val serverDirs = File(cliHome, "servers").listFiles { f -> f.isDirectory }.orEmpty()
                .filter { File(it, "access.key").isFile }
            // The directory whose daemon state has the given pid wins; without one, the newest
            // `access.key`.
            val server = serverDirs.firstOrNull { dir ->
                daemonPid != null && readCliLinkState(dir)?.long("pid") == daemonPid
            } ?: serverDirs.maxByOrNull { File(it, "access.key").lastModified() } ?: return null
            val access = try {
                HJson.parseToJsonElement(File(server, "access.key").readText()) as JsonObject
            } catch (e: Throwable) {
                return null
            }
            // A missing or blank token gives no link.
            val machineToken = access.str("token")?.takeIf { it.isNotBlank() } ?: return null
            val state = readCliLinkState(server)
            // Without a daemon state the machine id comes from the CLI settings.
            val machineId = state?.str("machineId") ?: try {
                val settings = HJson.parseToJsonElement(File(cliHome, "settings.json").readText()) as JsonObject
                ((settings["machineIdByServerId"] as? JsonObject)?.get(server.name) as? JsonPrimitive)?.contentOrNull
            } catch (e: Throwable) {
                null
            } ?: return null
            return CliLink(
                machineId = machineId,
                token = machineToken,
                daemonPid = state?.long("pid"),
                httpPort = state?.long("httpPort")?.toInt(),
                controlToken = state?.str("controlToken"),
            )
        }

        private fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.contentOrNull

        private fun JsonObject.long(k: String): Long? = (get(k) as? JsonPrimitive)?.longOrNull

        /** The daemon state file of a server directory. */
        private fun readCliLinkState(home: File): JsonObject? = try {
            HJson.parseToJsonElement(File(home, "daemon.state.json").readText()) as JsonObject
        } catch (e: Throwable) {
            null
        }
    }
}
