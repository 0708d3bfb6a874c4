package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.net.CutOffException
import com.zenmerex.app.core.net.NoAnswerException
import com.zenmerex.app.core.text.ruPlural
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** Installing an agent on a computer through the agent's system-tasks tool: start or resume a
 *  task, poll its events, and fall back to watching detection when the task can no longer be
 *  followed. */
object AgentInstall {
    /** One RPC to the agent on the computer. */
    interface Calls {
        suspend fun call(method: String, params: JsonObject, timeoutMs: Long): JsonElement?
    }

    /** Time source and sleep used by the polling loops. */
    class Clock(
        val now: () -> Long = System::currentTimeMillis,
        val sleep: suspend (Long) -> Unit = { delay(it) },
    )

    enum class Intent(val wire: String) {
        Install("install"),
        Reinstall("reinstall"),
        Update("update"),
    }

    data class Progress(
        /** When this attempt started, epoch millis. */
        val startedAt: Long,
        /** Wire stepId ("reach", "plan", "download", "unpack", "vendor", "package", "verify");
         *  null until the first step event. */
        val step: String? = null,
        /** Byte counts from progress events; [total] is null when no size was reported. */
        val done: Long? = null,
        val total: Long? = null,
        /** Recent log lines, newest last. */
        val lines: List<String> = emptyList(),
        /** Set while watching detection for the outcome instead of polling the task. */
        val watching: Boolean = false,
        /** The installer reported that it waits for another install to finish. */
        val waitingForOther: Boolean = false,
    )

    /** The running task and the event cursor it had reached. */
    data class TaskRef(val taskId: String, val cursor: Long)

    /**
     * The error fields hold what the last error event reported.
     */
    data class TaskState(
        val progress: Progress,
        val errorCode: String? = null,
        val host: String? = null,
        val exitCode: Int? = null,
        val logPath: String? = null,
    )

    /**
     * Defaults: polls go unanswered at most 5 minutes, a task is followed at most 40 minutes,
     * watching lasts at most 20 minutes.
     */
    data class Timing(
        /** Poll cadence. */
        val pollMs: Long = 1_000,
        /** How long polls may go unanswered before switching to watching detection. */
        val pollGiveUpMs: Long = 300_000,
        /** The longest a task is followed before giving up on it. */
        val taskMaxMs: Long = 2_400_000,
        /** Watch-mode interval and its total bound. */
        val watchEveryMs: Long = 5_000,
        val watchForMs: Long = 1_200_000,
    )

    /**
     * Sent as the task kind on start and looked for among the kinds detection reports.
     */
    const val KIND = "provider.cli.install.v1"

    const val ONE_CALL = "one-call"

    /** Poll and watch intervals. */
    @Volatile internal var timing = Timing()

    /** The calls to [machineId]'s agent, each one a machine RPC. */
    fun calls(client: HappierClient, machineId: String): Calls = AgentInstallCalls(client, machineId)

    /** Accumulate task events into [state]. Events of unknown type are skipped. */
    internal fun read(state: TaskState, events: List<JsonElement>): TaskState =
        events.fold(state) { state, event ->
            val data = get(event, "data") as? JsonObject
            val progress = state.progress
            // Events are applied in order, so a later "error" event overwrites the fields of an
            // earlier one and each "step" clears the byte counts of the step before it.
            when (getStr(get(event, "type"))) {
                "progress" -> state.copy(
                    progress = progress.copy(
                        done = getLong(get(data, "done")),
                        // 0 declares no size — a percentage past it is never computed.
                        total = getLong(get(data, "total"))?.takeIf { it > 0 },
                    ),
                )
                "log" -> {
                    val message = getStr(get(event, "message"))
                    // A log event without a message leaves the state unchanged.
                    if (message == null) {
                        state
                    } else {
                        state.copy(
                            progress = progress.copy(
                                lines = (progress.lines + message).takeLast(KEEP_LINES),
                                // The wait line counts only before any step; once seen, it stays until a step event.
                                waitingForOther =
                                    progress.waitingForOther ||
                                        (progress.step == null && message.startsWith(WAITING_LINE)),
                            ),
                        )
                    }
                }
                "step" -> state.copy(
                    progress = progress.copy(
                        step = getStr(get(event, "stepId")) ?: progress.step,
                        done = null,
                        total = null,
                        waitingForOther = false,
                    ),
                )
                "error" -> {
                    val host = getStr(get(data, "host"))
                    state.copy(
                        errorCode = getStr(get(data, "code")),
                        // A blank host says nothing about where the failure happened.
                        host = host?.takeIf { it.isNotBlank() },
                        exitCode = getLong(get(data, "exitCode"))?.toInt(),
                        logPath = getStr(get(data, "logPath")),
                    )
                }
                else -> state
            }
        }

    /**
     * Matched as a line prefix, so the text after it may vary.
     */
    private const val WAITING_LINE = "Waiting for another install"

    private const val KEEP_LINES = 200

    /** What the row says about the current step. */
    fun label(p: Progress, title: String, update: Boolean): String = when {
        // Watching takes priority over every other state; 20 minutes matches the default
        // watchForMs of 1_200_000 ms.
        p.watching -> (if (update) "Обновляю" else "Ставлю") + " на компьютере, это может занять до 20 минут"
        // The wait line is shown until the step events begin.
        p.waitingForOther -> "Жду, пока закончится другая установка $title"
        else -> when (p.step) {
            null -> "Начинаю"
            "reach" -> "Проверяю связь"
            "plan" -> "Проверяю $title на компьютере"
            "download" -> "Скачиваю $title" + (
                p.done?.let { done ->
                    " — " + megabytes(done) + (p.total?.let { " из " + megabytes(it) } ?: "") + " МБ"
                } ?: ""
                )
            "unpack" -> "Распаковываю $title"
            "vendor" -> if (update) "Обновляю $title" else "Запускаю установщик $title"
            "package" -> if (update) "Обновляю $title" else "Ставлю $title"
            "verify" -> "Проверяю, что $title запускается"
            else -> if (update) "Обновляю $title" else "Ставлю $title"
        }
    }

    /** The installer's own latest line, only while the vendor installer or package step runs. */
    fun installerLine(p: Progress): String? =
        p.lines.lastOrNull()?.takeIf { p.step == "vendor" || p.step == "package" }

    /** Download share in 0..1, null outside the download step or without byte counts. */
    fun fraction(p: Progress): Float? {
        val done = p.done ?: return null
        val total = p.total ?: return null
        // read never stores a total of 0, so the division has a positive divisor; 5 MB of 20 MB
        // gives 0.25, and done past total stays at 1.
        return if (p.step == "download") (done.toFloat() / total).coerceIn(0f, 1f) else null
    }

    fun elapsed(ms: Long): String {
        // Negative spans show as 0:00; 3_725_000 ms gives "1:02:05", 65_000 ms gives "1:05".
        val s = (ms / 1000).coerceAtLeast(0L)
        return if (s >= 3600) {
            "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        } else {
            "%d:%02d".format(s / 60, s % 60)
        }
    }

    private fun megabytes(bytes: Long): String {
        // Below 10 MB one decimal with a comma, dropping ",0": 1.5 MB gives "1,5", 2.0 gives "2",
        // 9.96 rounds to "10"; from 10 MB on it is truncated, so 12.7 gives "12".
        val mb = bytes / 1_048_576.0
        return if (mb < 10.0) {
            "%.1f".format(Locale.ROOT, mb).replace('.', ',').removeSuffix(",0")
        } else {
            mb.toLong().toString()
        }
    }

    /** Whether the call failed without an answer, so the agent may still have acted on it. */
    internal fun answerLost(e: Throwable): Boolean =
        e is CutOffException || e is NoAnswerException ||
            (e is RpcException && e.code == null && e.message?.contains("timed out", ignoreCase = true) == true)

    /**
     * CancellationException is rethrown so a cancelled coroutine stops instead of being read as a
     * failed call.
     */
    internal inline fun <T> orNull(block: () -> T): T? =
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

    /** The capability request for the system-tasks tool. */
    internal val TASKS_REQUEST: JsonObject =
        jsonOf("id" to "tool.systemTasks")

    /** Every task kind the agent reports in its capability detection; empty when it has none. */
    internal fun kindsOf(detected: JsonElement?): Set<String> {
        val entry = get(get(detected, "results"), "tool.systemTasks")
        if (getBool(get(entry, "ok")) != true) return emptySet()
        // Kinds count only when the entry reports ok true; entries that are not strings are
        // dropped.
        return getArr(get(get(entry, "data"), "kinds")).orEmpty().mapNotNull { getStr(it) }.toSet()
    }

    /** Every task kind the agent can run; empty when it cannot be asked. */
    internal suspend fun kinds(calls: Calls): Set<String> =
        orNull {
            // Any failure asking leaves the set empty, which makes task return null instead of
            // starting.
            kindsOf(calls.call("capabilities.detect", jsonOf("requests" to JsonArray(listOf(TASKS_REQUEST))), 30_000L))
        } ?: emptySet()

    private fun tasks(method: String, params: JsonObject): JsonObject =
        jsonOf("id" to "tool.systemTasks", "method" to method, "params" to params)

    /**
     * The whole task, resumed through [resume] when one is recorded. Returns null when no task
     * is resumed and the agent cannot run installs, or when the start yields no task id.
     */
    internal suspend fun task(
        calls: Calls,
        tool: AgentTools.Tool,
        intent: Intent,
        before: AgentTools.Found?,
        onProgress: (Progress) -> Unit,
        clock: Clock,
        /** Whether the agent runs install tasks, if the caller already knows; detected otherwise. */
        installTask: Boolean? = null,
        /** Resume this task instead of issuing `start`. */
        resume: TaskRef? = null,
        /** When the attempt began; the current time when null. */
        startedAt: Long? = null,
        /** The task this attempt runs, reported as it changes — null once it is no longer followed. */
        onTask: (TaskRef?) -> Unit = {},
    ): AgentTools.Updated? {
        // A resumed task is followed without asking the agent whether it can run installs.
        if (resume == null && !(installTask ?: kinds(calls).contains(KIND))) return null
        val since = startedAt ?: clock.now()
        var state = TaskState(Progress(startedAt = since))
        onProgress(state.progress)
        val taskId: String?
        if (resume != null) {
            taskId = resume.taskId
        } else {
            val params = jsonOf(
                "spec" to jsonOf(
                    "protocolVersion" to 1,
                    "kind" to KIND,
                    "params" to jsonOf(
                        "providerId" to tool.id,
                        "intent" to intent.wire,
                        "allowVendorRecipeExecution" to true,
                    ),
                ),
            )
            val started =
                try {
                    calls.call("capabilities.invoke", tasks("start", params), 30_000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The agent may have begun the install before its answer was lost: watch
                    // detection for the outcome instead of reporting a failure.
                    return if (answerLost(e)) watch(calls, tool, intent, before, since, onProgress, clock)
                    else AgentTools.Updated(
                        ok = false,
                        version = null,
                        message = e.message ?: "Компьютер не ответил",
                    )
                }
            taskId =
                if (getBool(get(started, "ok")) == true) getStr(get(get(started, "result"), "taskId"))
                else null
        }
        // The start was answered but without ok or a task id: nothing to follow, and the caller
        // gets null.
        taskId ?: return null
        // Events are read from the start so the state is rebuilt in full.
        var cursor = 0L
        // The recorded cursor is reported until the first answered poll replaces it with the one
        // reached here.
        onTask(TaskRef(taskId, resume?.cursor ?: 0L))

        // When the agent last answered a poll.
        var lostSince = clock.now()
        while (true) {
            val polled = orNull {
                calls.call("capabilities.invoke", tasks("poll", jsonOf("taskId" to taskId, "cursor" to cursor)), 30_000L)
            }
            // A poll that threw comes back as null through orNull and takes the branches below
            // like any unanswered poll.
            if (getBool(get(polled, "ok")) == true) {
                lostSince = clock.now()
                val result = get(polled, "result")
                val events = getArr(get(result, "events")).orEmpty()
                state = read(state, events)
                // Without "nextCursor" the cursor moves past the events just read: at cursor 40
                // with 5 events the next poll asks from 45.
                cursor = getLong(get(result, "nextCursor")) ?: (cursor + events.size)
                onProgress(state.progress)
                val finished = get(result, "result") as? JsonObject
                if (finished != null) {
                    onTask(null)
                    return finish(finished, state, tool, intent)
                }
                onTask(TaskRef(taskId, cursor))
            } else if (getStr(get(get(polled, "error"), "message"))?.contains("Unknown system task") == true) {
                // The agent no longer knows the task: settle it from detection.
                onTask(null)
                return interrupted(calls, tool, intent, before)
            } else if (clock.now() - lostSince > timing.pollGiveUpMs) {
                // The agent stopped answering polls: watch detection for the outcome instead.
                onTask(null)
                return watch(calls, tool, intent, before, since, onProgress, clock)
            }
            // Measured from the attempt's start, which for a resumed task can be well before this
            // call, and checked even after an answered poll.
            if (since.let { clock.now() - it } > timing.taskMaxMs) {
                onTask(null)
                return AgentTools.Updated(
                    ok = false,
                    version = null,
                    message = "${tool.title} всё ещё "
                        + (if (intent == Intent.Update) "обновляется" else "ставится")
                        + " на компьютере — проверьте позже",
                    lines = state.progress.lines,
                )
            }
            clock.sleep(timing.pollMs)
        }
    }

    /** The task ended: turn its result into what the row shows. */
    internal fun finish(result: JsonObject, state: TaskState, tool: AgentTools.Tool, intent: Intent): AgentTools.Updated {
        val isUpdate = intent == Intent.Update
        if (getBool(result["ok"]) != true) {
            val error = result["error"]
            // The code from an error event is preferred over the one in the final result.
            val code = state.errorCode ?: getStr(get(error, "code"))
            val message = getStr(get(error, "message"))
            return AgentTools.Updated(
                ok = false,
                version = null,
                message = AgentTools.taskError(code, message, tool.title, state.host, state.exitCode, isUpdate),
                logPath = state.logPath,
                lines = state.progress.lines,
            )
        }
        val data = result["data"]
        val outcome = getStr(get(data, "outcome"))
        // A missing or unknown outcome reads as nothing having changed.
        val base = when (outcome) {
            "reinstalled" -> "Установлено заново"
            "updated" -> "Готово"
            "installed" -> "Установлено"
            else -> if (isUpdate) "Уже последняя версия" else "Уже установлен"
        }
        // A version that parseVersion cannot read is shown as the agent sent it.
        val version = getStr(get(data, "version"))?.let { AgentTools.parseVersion(it) ?: it }
        return AgentTools.Updated(
            ok = true,
            version = version,
            message = base,
            outcome = outcome,
            logPath = getStr(get(data, "logPath")),
            reach = reachWarning(getArr(get(data, "reach")), tool.title),
            lines = state.progress.lines,
        )
    }

    /**
     * A warning when the sign-in host was refused or unreachable from the computer's network;
     * null otherwise. Names the host only, falling back to the URL when it has none.
     */
    internal fun reachWarning(reach: JsonArray?, title: String): String? {
        // Only the first sign-in entry that is refused or explicitly unreachable is reported; a
        // missing "reachable" does not count.
        val refused = reach.orEmpty().firstOrNull {
            getStr(get(it, "purpose")) == "signIn" &&
                (getBool(get(it, "regionRefused")) == true || getBool(get(it, "reachable")) == false)
        } ?: return null
        val url = getStr(get(refused, "url")) ?: return null
        // A URL that does not parse, or has no host, is shown whole.
        val host = orNull { URI(url).host } ?: url
        return "Вход в $title может не пройти: $host недоступен из сети этого компьютера."
    }

    /** The finished result detection shows for [intent], or null while it shows none. */
    internal fun done(intent: Intent, before: AgentTools.Found?, now: AgentTools.Found?): AgentTools.Updated? {
        // A tool that is unavailable or reports no version is not yet a result.
        if (now == null || !now.available || now.version == null) return null
        return when (intent) {
            Intent.Install, Intent.Reinstall -> AgentTools.Updated(
                ok = true,
                version = now.version,
                message = "Установлено",
                outcome = if (intent == Intent.Install) "installed" else "reinstalled",
            )
            Intent.Update ->
                if (before?.version != null && now.version != before?.version) {
                    AgentTools.Updated(
                        ok = true,
                        version = now.version,
                        message = "Готово",
                        outcome = "updated",
                    )
                } else {
                    null
                }
        }
    }

    /** "3 минуты" — a count of minutes with the Russian plural. */
    internal fun minutes(n: Long): String =
        "$n " + ruPlural(n, "минуту", "минуты", "минут")

    /**
     * The agent no longer knows the task, so it was restarted mid-install. Settle it from
     * detection; when that shows no result, report the interruption.
     */
    private suspend fun interrupted(
        calls: Calls,
        tool: AgentTools.Tool,
        intent: Intent,
        before: AgentTools.Found?,
    ): AgentTools.Updated {
        // A failed detection counts as no result, so the interruption is reported.
        val now = orNull { AgentTools.detect(calls, ids = listOf(tool.id)) }
            ?.get(tool.id)
        done(intent, before, now)?.let { return it }
        return AgentTools.Updated(
            ok = false,
            version = null,
            message = "${if (intent == Intent.Update) "Обновление прервалось" else "Установка прервалась"}: ZenmeRex на компьютере перезапустился. Нажмите «Повторить».",
            indeterminate = true,
        )
    }

    /**
     * The task can no longer be followed: re-read detection every [Timing.watchEveryMs] for up
     * to [Timing.watchForMs] until it shows the result.
     */
    internal suspend fun watch(
        calls: Calls,
        tool: AgentTools.Tool,
        intent: Intent,
        before: AgentTools.Found?,
        startedAt: Long,
        onProgress: (Progress) -> Unit,
        clock: Clock,
    ): AgentTools.Updated {
        // An update without a known previous version has nothing to compare against.
        if (intent == Intent.Update && before?.version == null) {
            return AgentTools.Updated(
                ok = false,
                version = null,
                message = "Компьютер не ответил вовремя — обновление может ещё идти. Проверьте версию позже.",
            )
        }
        // The watch deadline counts from when watching starts, not from the attempt's start.
        val deadline = clock.now() + timing.watchForMs
        while (clock.now() < deadline) {
            // Progress is reported before each sleep, so the first detection comes only after
            // watchEveryMs.
            onProgress(Progress(startedAt = startedAt, watching = true))
            clock.sleep(timing.watchEveryMs)
            val now = orNull { AgentTools.detect(calls, ids = listOf(tool.id)) }
                ?.get(tool.id)
            done(intent, before, now)?.let { return it }
        }
        // Whole minutes since the attempt's start, truncated: 1_250_000 ms gives "20 минут".
        val took = minutes((clock.now() - startedAt) / 60_000)
        return AgentTools.Updated(
            ok = false,
            version = null,
            message = if (intent == Intent.Update) {
                "За $took компьютер не сообщил, чем закончилось обновление, и версия ${tool.title} не сменилась. Проверьте позже или обновите снова."
            } else {
                "За $took компьютер не сообщил, чем закончилась установка, и ${tool.title} на нём не появился. Проверьте позже или нажмите «Повторить»."
            },
        )
    }

}
