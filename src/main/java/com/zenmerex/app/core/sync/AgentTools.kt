/*
 * Turns a computer's detection answers into Found records and runs installs, updates and copy
 * removals over AgentInstall.Calls. detect batches one request per tool with the task-support
 * probe. install and update try AgentInstall.task first and fall back to a single
 * capabilities.invoke in runCopy when it gives no result. runCopy and taskError turn answers and
 * error codes into the row's text. The own-copy choice lives in account settings: chooseOwnCopy
 * writes it, ownCopyChosen reads it, and awaitCopyChoice polls detection until the computer
 * follows it.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.neural.NeuralCatalog
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The agent programs (CLIs) on a computer: what the computer's capability detection reports
 * about each one, and installing, updating and choosing between ZenmeRex's copy and the
 * person's own copy. Every request goes to the computer as an RPC.
 */
object AgentTools {
    /** An agent program ZenmeRex knows how to find and install. */
    data class Tool(val id: String, val title: String, val versionCommand: String)

    /** One installed copy of a tool: ZenmeRex's own or the person's ([own]). */
    data class Copy(val path: String, val version: String?, val own: Boolean)

    /** What detection found for one tool. */
    data class Found(
        val available: Boolean,
        val version: String?,
        val path: String?,
        /** Null when the tool cannot tell. */
        val loggedIn: Boolean?,
        val account: String?,
        /** Whether the computer can run install tasks ([AgentInstall.KIND]). */
        val installTask: Boolean = false,
        /** Why the login is not usable, e.g. "expired". */
        val authDetail: String? = null,
        val minVersion: String? = null,
        val belowMinimum: Boolean = false,
        val latest: String? = null,
        val updateAvailable: Boolean = false,
        val copies: List<Copy> = emptyList(),
        /** Whether the computer runs the person's own copy first; null when it does not say. */
        val ownFirst: Boolean? = null,
    )

    /** The end of an install, update or copy change, as the row shows it. */
    data class Updated(
        val ok: Boolean,
        val version: String?,
        val message: String = "",
        val outcome: String? = null,
        val logPath: String? = null,
        /** A warning about reaching the tool's sign-in from the computer's network. */
        val reach: String? = null,
        val lines: List<String> = emptyList(),
        /** The outcome is not known: the computer restarted while it ran. */
        val indeterminate: Boolean = false,
    ) {
        /**
         * Only the reach warning is shown as a warning; no other field feeds it.
         */
        val warning: String? get() = reach
    }

    /** An installer that runs on this computer itself instead of through the agent. */
    fun interface Local {
        suspend fun install(toolId: String): Updated
    }

    /** Local installers by machine id, registered by the host that can install on that machine. */
    val locals = ConcurrentHashMap<String, Local>()

    /** Every known agent program, named agents first. */
    val all: List<Tool> by lazy {
        // The binary name comes from the catalog when it knows the agent, else it is the agent id,
        // giving "<id> --version".
        AgentKind.entries.map { k ->
            val binary = NeuralCatalog.agent(k.id)?.binaryName ?: k.id
            Tool(k.id, k.title, "$binary --version")
        }
    }

    /** Account settings key of the per-tool choice to run the person's own copy first. */
    const val OWN_COPY_KEY = "zenmerexAgentOwnCopyV1"

    /**
     * Timeouts in milliseconds: 30 s for detection, 15 minutes for one invoke call, 30 s for
     * waiting on a copy choice.
     */
    private const val DETECT_MS = 30_000L
    private const val INVOKE_MS = 900_000L
    private const val COPY_CHOICE_MS = 30_000L
    /**
     * Needs digits with at least one dotted part, then an optional -/+ suffix: "1.2.3-beta.1"
     * stays whole, while "v5" gives no match.
     */
    private val VERSION = Regex("""\d+(?:\.\d+)+(?:[-+][0-9A-Za-z.]+)?""")

    /** The version number inside a version line such as "claude 2.0.14 (Claude Code)". */
    fun parseVersion(text: String): String? = VERSION.find(text)?.value

    /** One tool's detection result, `{ok, data}` or the data itself; null when it failed. */
    fun parseFound(result: JsonElement?): Found? {
        // A missing or non-object result is a failure; the ok flag fails it only when it is
        // explicitly false.
        val r = result.obj ?: return null
        if (r["ok"].bool == false) return null
        // An answer without a data wrapper is read as the data itself.
        val d = r["data"].obj ?: r
        // Version text with no number in it is kept raw rather than dropped.
        val version = d["version"].str?.let { parseVersion(it) ?: it }
        // Each field falls back from its flat name to the nested auth object. available defaults
        // to whether a version was found, and copies without a path are skipped. installTask stays
        // false here; detect fills it in.
        return Found(
            available = d["available"].bool ?: (version != null),
            version = version,
            path = d["path"].str ?: d["resolvedPath"].str,
            loggedIn = d["loggedIn"].bool ?: d["auth"]["loggedIn"].bool,
            account = d["account"].str ?: d["auth"]["account"].str,
            authDetail = d["authDetail"].str ?: d["auth"]["detail"].str,
            minVersion = d["minVersion"].str,
            belowMinimum = d["belowMinimum"].bool == true,
            latest = d["latest"].str,
            updateAvailable = d["updateAvailable"].bool == true,
            copies = d["copies"].arr.orEmpty().mapNotNull { c ->
                Copy(c["path"].str ?: return@mapNotNull null, c["version"].str, c["own"].bool == true)
            },
            ownFirst = d["ownFirst"].bool,
        )
    }

    /** Detection through [calls]: every tool in [ids] (all when null), plus whether installs run as tasks. */
    suspend fun detect(
        calls: AgentInstall.Calls,
        ids: List<String>? = null,
        locate: Boolean = true,
        trustCache: Boolean = true,
    ): Map<String, Found> {
        // Null ids means every known tool, in the order of all.
        val wanted = ids ?: all.map { it.id }
        val params = jsonOf("locate" to locate, "trustCache" to trustCache)
        // One request per tool under "cli.<tool>", all with the same params, plus AgentInstall's
        // request that reports which task kinds the computer runs.
        val requests = wanted.map { jsonOf("id" to "cli.$it", "params" to params) } + AgentInstall.TASKS_REQUEST
        val answer = calls.call("capabilities.detect", jsonOf("requests" to JsonArray(requests)), DETECT_MS)
        // Task support is one answer for the whole computer and is copied into every Found.
        val tasks = AgentInstall.KIND in AgentInstall.kindsOf(answer)
        // A tool whose result is missing or failed is left out of the map rather than mapped to
        // null.
        return wanted.mapNotNull { id ->
            parseFound(answer["results"]["cli.$id"])?.let { id to it.copy(installTask = tasks) }
        }.toMap()
    }

    /** Detection on [machineId]; [force] and [refresh] skip the computer's cached answers. */
    suspend fun detect(
        client: HappierClient,
        machineId: String,
        force: Boolean = false,
        ids: List<String>? = null,
        agentIds: List<String>? = null,
        locate: Boolean = true,
        trustCache: Boolean = true,
        refresh: Boolean = false,
    ): Map<String, Found> =
        detect(AgentInstall.calls(client, machineId), ids ?: agentIds, locate, trustCache && !force && !refresh)

    /** The tool's version on the computer, or null when it is missing or cannot be asked. */
    suspend fun version(client: HappierClient, machineId: String, tool: Tool): String? =
        AgentInstall.orNull { detect(client, machineId, ids = listOf(tool.id))[tool.id] }
            ?.takeIf { it.available }?.version

    /** The installer on this computer for [machineId], when that machine is this computer. */
    fun local(machineId: String, tool: Tool): Local? = locals[machineId]

    /** Whether the person chose to run their own copy of the tool first. */
    fun ownCopyChosen(settings: JsonObject?, toolId: String): Boolean =
        settings[OWN_COPY_KEY][toolId].bool == true

    /** Saves the choice of running the person's own copy first. */
    suspend fun chooseOwnCopy(client: HappierClient, toolId: String, on: Boolean) {
        // The transform starts from the stored per-tool map, so other tools' choices are kept.
        client.updateAccountSettings { s ->
            val mine = s[OWN_COPY_KEY].obj ?: JsonObject(emptyMap())
            // Turning the choice off passes null for this tool, not false.
            s.with(OWN_COPY_KEY, mine.with(toolId, if (on) JsonPrimitive(true) else null))
        }
    }

    /** Waits until the computer runs the copy the choice names; false when it did not in time. */
    suspend fun awaitCopyChoice(
        calls: AgentInstall.Calls,
        toolId: String,
        on: Boolean,
        clock: AgentInstall.Clock = AgentInstall.Clock(),
    ): Boolean {
        // Checks run about every 2 s until 30 s have passed, with a last check before giving up:
        // checks at 0, 2, …, 30 s make about 16 tries.
        val until = clock.now() + COPY_CHOICE_MS
        while (true) {
            // Detection skips the computer's cache, and a failed detection counts as "not yet"
            // rather than ending the wait.
            val found = AgentInstall.orNull { detect(calls, listOf(toolId), trustCache = false)[toolId] }
            // A computer that does not report ownFirst counts as not running the own copy first,
            // so waiting for off succeeds at once.
            if (found != null && (found.ownFirst ?: false) == on) return true
            if (clock.now() >= until) return false
            clock.sleep(2_000)
        }
    }

    /** Installs the tool: as a followed task where the computer runs them, else in one call. */
    suspend fun install(
        calls: AgentInstall.Calls,
        tool: Tool,
        force: Boolean = false,
        onProgress: (AgentInstall.Progress) -> Unit = {},
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        installTask: Boolean? = null,
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef?) -> Unit = {},
    ): Updated {
        // force turns the install into a reinstall; when AgentInstall.task gives no result, one
        // direct invoke call runs instead.
        val intent = if (force) AgentInstall.Intent.Reinstall else AgentInstall.Intent.Install
        return AgentInstall.task(calls, tool, intent, null, onProgress, clock, installTask, resume, startedAt, onTask)
            ?: oneCall(calls, tool, intent, null)
    }

    /** Updates the tool; with [tryOwnCopy] the person's own copy is the one updated. */
    suspend fun update(
        calls: AgentInstall.Calls,
        tool: Tool,
        found: Found?,
        onProgress: (AgentInstall.Progress) -> Unit = {},
        clock: AgentInstall.Clock = AgentInstall.Clock(),
        resume: AgentInstall.TaskRef? = null,
        startedAt: Long? = null,
        onTask: (AgentInstall.TaskRef?) -> Unit = {},
        tryOwnCopy: Boolean = false,
    ): Updated {
        // The own copy is used only when tryOwnCopy is set and detection listed a copy marked own.
        val own = found?.copies?.firstOrNull { it.own }?.takeIf { tryOwnCopy }
        // A resumed task always goes back through the task path, even when the own copy was
        // chosen.
        if (own != null && resume == null) return oneCall(calls, tool, AgentInstall.Intent.Update, own)
        // Whether installs run as tasks comes from found; with no found, null is passed on.
        return AgentInstall.task(calls, tool, AgentInstall.Intent.Update, found, onProgress, clock,
            found?.installTask, resume, startedAt, onTask)
            ?: oneCall(calls, tool, AgentInstall.Intent.Update, null)
    }

    /** Updates one copy of the tool. */
    suspend fun updateCopy(client: HappierClient, machineId: String, tool: Tool, copy: Copy): Updated =
        runCopy(AgentInstall.calls(client, machineId), tool, AgentInstall.Intent.Update.wire, copy)

    /** Removes one copy of the tool from the computer. */
    suspend fun removeCopy(client: HappierClient, machineId: String, tool: Tool, copy: Copy): Updated =
        runCopy(AgentInstall.calls(client, machineId), tool, "remove", copy)

    private suspend fun oneCall(calls: AgentInstall.Calls, tool: Tool, intent: AgentInstall.Intent, copy: Copy?): Updated =
        runCopy(calls, tool, intent.wire, copy)

    /** One `capabilities.invoke` on the tool; its answer is `{ok, result: {version, outcome}}` or `{ok: false, error}`. */
    private suspend fun runCopy(calls: AgentInstall.Calls, tool: Tool, method: String, copy: Copy?): Updated {
        // Without a copy, empty params are sent; with one, its path and whether it is the person's
        // own.
        val params = if (copy == null) jsonOf() else jsonOf("path" to copy.path, "own" to copy.own)
        val answer = try {
            calls.call("capabilities.invoke", jsonOf("id" to "cli.${tool.id}", "method" to method, "params" to params), INVOKE_MS)
        } catch (e: Exception) {
            // Cancellation is rethrown, so a cancelled coroutine is not reported as a failed
            // install.
            if (e is kotlin.coroutines.cancellation.CancellationException) throw e
            // Any other error becomes a failed result carrying the exception's message, or a fixed
            // fallback text when it has none.
            return Updated(ok = false, version = null, message = e.message ?: "Компьютер не ответил")
        }
        // Anything but ok true is a failure, including a missing flag; a single call knows no host
        // or exit code, so both go in as null.
        if (answer["ok"].bool != true) {
            val error = answer["error"]
            return Updated(
                ok = false, version = null,
                message = taskError(error["code"].str, error["message"].str, tool.title, null, null, method == "update"),
            )
        }
        val result = answer["result"]
        // remove and update have their own success texts; every other method, install and
        // reinstall included, gets the install text.
        val done = when (method) {
            "remove" -> "Копия удалена"
            "update" -> "Готово"
            else -> "Установлено"
        }
        // outcome defaults to AgentInstall.ONE_CALL when the answer names none; the version goes
        // through parseVersion and stays raw when no number is found.
        return Updated(
            ok = true,
            version = result["version"].str?.let { parseVersion(it) ?: it },
            message = done,
            outcome = result["outcome"].str ?: AgentInstall.ONE_CALL,
            logPath = result["logPath"].str,
        )
    }

    /** The text of a failed install or update task. */
    fun taskError(
        code: String?,
        message: String?,
        title: String,
        host: String?,
        exitCode: Int?,
        isUpdate: Boolean,
    ): String {
        // A cause that FailureCauses recognises wins over everything below.
        FailureCauses.text(code, title, host = host)?.let { return it }
        val what = if (isUpdate) "Не удалось обновить $title" else "Не удалось установить $title"
        // busy and unsupported-platform have fixed texts; only download-failed adds the host after
        // its message.
        return when (code) {
            "busy" -> "Сейчас идёт другая установка $title — попробуйте, когда она закончится"
            "unsupported-platform" -> "$title нельзя поставить на этот компьютер"
            "download-failed" -> "$what: не скачался установщик" + (host?.let { " с $it" } ?: "")
            else -> {
                // The detail is the last non-blank line of message, trimmed: "Downloading\nError:
                // EACCES\n\n" gives "Error: EACCES". With no message the exit code is used; with
                // neither, the sentence just ends with a period.
                val detail = message?.lines()?.lastOrNull { it.isNotBlank() }?.trim()
                    ?: exitCode?.let { "установщик завершился с кодом $it" }
                if (detail == null) "$what." else "$what: $detail"
            }
        }
    }
}
