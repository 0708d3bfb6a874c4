package com.zenmerex.app.core.sync

import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Signs a CLI agent into its provider account through the computer's system-task bridge:
 * the sign-in is started with `tool.systemTasks` `start`, followed with `poll` and answered
 * with `respond`.
 */
object AgentSignIn {
    const val KIND = "provider.cli.login.v1"
    const val PROFILE_KIND = "provider.cli.login.profile.v1"

    val AGENTS: Set<String> = setOf("claude", "codex", "gemini", "qwen", "kimi", "opencode")

    /**
     * An account service an agent can sign in to. [id] is sent to the desktop as is, [title] is
     * what the user reads, and [listedAs] is the name a provider catalog may list it under.
     */
    data class Service(val id: String, val title: String, val listedAs: String)

    /**
     * Only opencode lists account services; for other agents signedInServices is always empty.
     */
    fun services(agentId: String): List<Service> =
        if (agentId == "opencode")
            listOf(
                Service("openai", "ChatGPT", "OpenAI"),
                Service("github-copilot", "GitHub Copilot", "GitHub Copilot"),
                Service("xai", "SuperGrok", "xAI"),
            )
        else emptyList()

    /**
     * Which of [services] are already signed in, given the provider names or ids in [providers].
     * A service matches by its [Service.id] or by its [Service.listedAs] name.
     */
    fun signedInServices(agentId: String, providers: List<String>): Set<String> {
        // Names are trimmed and lowercased, so " OpenAI " matches the openai service through its
        // listedAs name.
        val catalog = providers.map { it.trim().lowercase() }.toSet()
        return services(agentId)
            .filter { catalog.contains(it.id) || catalog.contains(it.listedAs.lowercase()) }
            .map { it.id }
            .toSet()
    }

    fun unsupported(state: State): Boolean =
        state.phase == Phase.Failed && state.errorCode == "not-supported"

    /** Where the sign-in is right now. */
    enum class Phase { Starting, Waiting, Checking, Done, Failed }

    data class State(
        val phase: Phase = Phase.Starting,
        val url: String? = null,
        val userCode: String? = null,
        val needsCode: Boolean = false,
        val codeSent: Boolean = false,
        val codeIncomplete: Boolean = false,
        val lines: List<String> = emptyList(),
        val error: String? = null,
        /**
         * A machine-readable cause for a Failed state (e.g. `"not-signed-in"`). The prose [error]
         * stays the user-facing message either way.
         */
        val errorCode: String? = null,
        val onComputer: Boolean = false,
        val detail: String? = null,
        /** When the link + code appeared, on the caller's clock — anchors the expiry window. */
        val linkAt: Long? = null,
    ) {
        /** Whether the link has been waiting for at least [CODE_LIFE_MS]. */
        fun expired(now: Long): Boolean =
            phase == Phase.Waiting && linkAt != null && now - linkAt >= CODE_LIFE_MS

        /** Milliseconds left on the code's window while waiting, for a countdown. */
        fun left(now: Long): Long? =
            linkAt?.let { if (phase == Phase.Waiting) ((CODE_LIFE_MS - (now - it)).coerceAtLeast(0) ) else null }
    }

    /** Poll and cancel pacing used by [Session]. */
    data class Timing(
        val pollMs: Long = 1000L,
        val giveUpMs: Long = 120000L,
        val recheckMs: Long = 5000L,
        val cancelRetryMs: Long = 500L,
        val cancelTries: Int = 10,
    )

    /**
     * Volatile and read at each use, so a replaced Timing takes effect on the next poll or cancel
     * retry.
     */
    @Volatile
    internal var timing = Timing()

    /** How long a code stays usable once issued. */
    internal const val CODE_LIFE_MS = 15 * 60_000L

    private const val KEEP_LINES = 200

    /**
     * Matched anywhere in the message, ignoring case, and used only for login-failed.
     */
    private val loginNetworkFailure = Regex(
        "error sending request|timed out|timeout|dns error|failed to lookup|failed to resolve|could not resolve host|getaddrinfo|ENOTFOUND|EAI_AGAIN|ECONNREFUSED|ECONNRESET|ETIMEDOUT|ENETUNREACH|EHOSTUNREACH|network is unreachable|connection (?:reset|refused|closed|aborted)|socket hang up|fetch failed",
        RegexOption.IGNORE_CASE,
    )

    private const val RESTART = "нажмите «Перезапустить вход»"

    /** Apply the agent's progress frames to a state — a pure step, unit-testable in isolation. */
    internal fun read(state: State, events: List<JsonElement>): State {
        var s = state
        // Events are applied in order. A later link step replaces userCode (to null when absent)
        // but keeps the earlier url when it has none. Other step ids and types are ignored.
        for (e in events) {
            val data = e["data"] as? JsonObject
            when (e["type"]?.str) {
                "step" -> when (e["stepId"].str) {
                    "link" -> s = s.copy(
                        url = data["url"].str ?: s.url,
                        userCode = data["userCode"].str,
                        needsCode = data["needsCode"].bool == true,
                        onComputer = data["onComputer"].bool == true,
                        phase = Phase.Waiting,
                    )
                    "code" -> s = s.copy(codeSent = true, codeIncomplete = false)
                    "verify" -> s = s.copy(phase = Phase.Checking)
                    // The pasted code was not enough for the agent; phase and error stay as they are.
                    "code-incomplete" -> s = s.copy(codeSent = false, codeIncomplete = true)
                }
                "log" -> e["message"].str?.let {
                    // Keep only the newest KEEP_LINES lines.
                    s = s.copy(lines = (s.lines + it).takeLast(KEEP_LINES))
                }
            }
        }
        return s
    }

    /**
     * The user-facing text for a failed attempt. Known codes get fixed wording, a
     * `login-failed` whose message looks like a network failure is reported as such, other
     * classified causes go through [FailureCauses], and anything else shows the agent's own
     * message.
     */
    fun errorText(
        code: String?, message: String?, title: String, agentId: String? = null,
        service: String? = null,
    ): String {
        when (code) {
            "login-failed" -> {
                // A null message never counts as a network failure.
                if (loginNetworkFailure.containsMatchIn(message ?: "")) {
                    return cause(FailureCauses.Cause.NetworkUnreachable, title)
                }
                // The last non-blank line of the agent's output, if any.
                val tail = message?.lines()?.lastOrNull { it.isNotBlank() }?.trim()?.let { ": $it" } ?: "."
                // For the message "foo\nbar\n" this reads "Вход не удался: bar Проверьте…"; with
                // no usable line it reads "Вход не удался. Проверьте…".
                return "Вход не удался$tail Проверьте код и начните заново."
            }
            "timeout" -> return "Время на вход вышло. Начните заново."
            "spawn-failed" -> return "Не удалось начать вход на компьютере." + (message?.let { " $it" } ?: "")
            "store-failed" -> return "Вход получен, но сервер его не сохранил. Проверьте связь и нажмите «Перезапустить вход»."
            "code-rejected" -> return if (agentId != "codex" && service == null)
                "Код не подошёл. Нажмите «Перезапустить вход», откройте новую ссылку и вставьте код со страницы целиком."
            else
                "Код не подошёл или устарел. Нажмите «Перезапустить вход» и введите на странице новый код."
            "cancelled" -> return "Вход остановлен."
            "not-supported" -> return "Для $title вход отсюда пока не работает."
            "not-installed" -> return "$title не установлен на компьютере — сначала установите его."
            "rate-limited" -> return "$title просит подождать: было слишком много попыток входа. Подождите несколько минут и нажмите «Перезапустить вход»."
            "not-signed-in" -> return "Вход закончился, но компьютер не видит, что вы вошли. Попробуйте ещё раз."
        }
        // Codes without fixed wording above go to FailureCauses; an unclassified code shows the
        // message.
        val failure = FailureCauses.of(code)
        if (failure != null) return cause(failure, title)
        // A blank message counts as none.
        val detail = message?.ifBlank { null }
        return detail ?: "Вход не удался."
    }

    /**
     * Only network and certificate causes get the "входа $title" context; every other cause passes
     * null.
     */
    private fun cause(cause: FailureCauses.Cause, title: String): String =
        FailureCauses.text(
            cause, title, RESTART,
            if (cause != FailureCauses.Cause.NetworkUnreachable && cause != FailureCauses.Cause.CertificateUntrusted) null
            else "входа $title",
        )

    /** Whether a failed device-code sign-in should be offered the browser instead. */
    fun browserFallback(code: String?, agentId: String, service: String? = null): Boolean =
        (agentId == "codex" || (agentId == "opencode" && service == "openai")) &&
            FailureCauses.of(code) == FailureCauses.Cause.DeviceCodeDisabled

    /** A short note shown with the sign-in, or null when the agent needs none. */
    fun hint(agentId: String, service: String? = null): String? = when {
        // Same agent and service condition as browserFallback.
        agentId == "codex" || (agentId == "opencode" && service == "openai") ->
            "OpenAI просит номер телефона? Российские номера он не принимает — " +
                "откройте ссылку в браузере, где вы уже вошли в ChatGPT, " +
                "или на телефоне, где ChatGPT уже открыт."

        agentId == "qwen" -> "Вход — в подписку Qwen на chat.qwen.ai. Если подписки нет, " +
            "Qwen Code может работать по ключу: «Сервис моделей» в новом чате."
        else -> null
    }

    private fun tasks(method: String, params: JsonObject): JsonObject = jsonOf(
        "id" to "tool.systemTasks",
        "method" to method,
        "params" to params,
    )

    /**
     * Whether the computer offers [kind], probed with `capabilities.detect`. Null when the
     * probe itself failed or its answer carries no results.
     */
    suspend fun supported(calls: AgentInstall.Calls, kind: String = KIND): Boolean? {
        // A cancellation is rethrown so it is not reported as "unknown support".
        val r = try {
            calls.call(
                "capabilities.detect",
                jsonOf("requests" to JsonArray(listOf(AgentInstall.TASKS_REQUEST))), 30_000L,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return null
        // A reply without a results object yields null, not false, so "could not tell" stays apart
        // from "not offered".
        if (r["results"] !is JsonObject) return null
        return AgentInstall.kindsOf(r).contains(kind)
    }

    /**
     * One sign-in run on the computer: starts the task, polls its progress into [state],
     * forwards a pasted code and cancels on request.
     *
     * @param title    the user-facing agent name for prose.
     * @param clock    injectable clock for polling and retries.
     */
    class Session(
        private val calls: AgentInstall.Calls,
        val agentId: String,
        val title: String,
        private val clock: AgentInstall.Clock = AgentInstall.Clock(),
        /** The profile this sign-in writes into, or null for the agent's account. */
        val profileId: String? = null,
        /** Ask the desktop to sign in through the browser. */
        val browser: Boolean = false,
        /** The account service to sign in to on [agentId] ([services]); null for the default login. */
        val service: String? = null,
    ) {
        private val _state = MutableStateFlow(State())
        val state: StateFlow<State> = _state.asStateFlow()

        /** Once a task id exists the sign-in is on the PC. */
        @Volatile private var taskId: String? = null
        /**
         * Written by run() and read by cancel(), which may run concurrently.
         */
        @Volatile private var ended = false
        @Volatile private var cancelled = false

        /**
         * Marks the session ended so pending cancel retries stop.
         */
        private fun fail(message: String, code: String? = null) {
            ended = true
            _state.update { it.copy(phase = Phase.Failed, error = message, errorCode = code) }
        }

        suspend fun run() {
            // Optional top-level params: the sign-in method and the account service.
            val method = (if (browser) listOf("method" to "browser") else emptyList()) +
                (service?.let { listOf("service" to it) } ?: emptyList())
            // A profile sign-in uses PROFILE_KIND and carries profileId; both kinds take the same
            // method and service params.
            val spec = if (profileId != null)
                jsonOf("protocolVersion" to 1, "kind" to AgentSignIn.PROFILE_KIND, "params" to jsonOf("providerId" to agentId, "profileId" to profileId, *method.toTypedArray()))
            else
                jsonOf("protocolVersion" to 1, "kind" to AgentSignIn.KIND, "params" to jsonOf("providerId" to agentId, *method.toTypedArray()))

            // The start call runs under NonCancellable so that, once the computer may have started
            // a task, its id is always stored even if the caller is cancelled meanwhile; otherwise
            // a running sign-in could be left with no way to cancel it.
            val id = withContext(NonCancellable) {
                val started = try {
                    calls.call("capabilities.invoke", tasks("start", jsonOf("spec" to spec)), 30_000L)
                } catch (e: Exception) {
                    fail("Компьютер не ответил: ${ErrorText.of(e)}. Попробуйте ещё раз.")
                    return@withContext null
                }
                // A start counts only with ok true and a string taskId; anything else fails with
                // the desktop's message.
                val id = if (started["ok"].bool == true) started["result"]["taskId"].str else null
                if (id == null) {
                    fail(started["error"]["message"].str ?: "Компьютер не начал вход.")
                    return@withContext null
                }
                taskId = id
                // Deliver a cancel that arrived before the task id was known.
                if (cancelled) sendCancel(id)
                id
            } ?: return
            // A cancelled session does not poll; its cancel has already been sent either here or
            // by cancel().
            if (cancelled) return

            var cursor = 0L
            var silentSince = clock.now()
            while (true) {
                val polled = try {
                    calls.call("capabilities.invoke", tasks("poll", jsonOf("taskId" to id, "cursor" to cursor)), 30_000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                // A poll whose call threw is handled here like a poll that answered with an error.
                if (polled?.get("ok").bool == true) {
                    // Only a successful poll resets the silence clock, so giveUpMs counts from the
                    // last good answer, or from the start of polling.
                    silentSince = clock.now()
                    val result = polled["result"]
                    val events = result["events"].arr ?: emptyList()
                    // Without nextCursor the cursor advances by the number of events read, e.g.
                    // cursor 4 with 3 events gives 7.
                    cursor = result["nextCursor"].long ?: (cursor + events.size)
                    // linkAt is stamped once, on the first poll that leaves a url in the state;
                    // read() never clears url, so later polls keep the first stamp.
                    _state.update { read(it, events).let { s -> if (s.url != null && s.linkAt == null) s.copy(linkAt = clock.now()) else s } }

                    val done = result["result"] as? JsonObject
                    if (done != null) {
                        // ended is set before the state changes, so a cancel running at the same
                        // time stops retrying.
                        ended = true
                        if (done["ok"].bool == true) {
                            _state.update { it.copy(phase = Phase.Done, detail = done["data"]["detail"].str) }
                        } else {
                            // With a service, `invalid-params` is not passed on as the failure's code;
                            // a missing code is treated as "not-supported".
                            val code = done["error"]["code"].str
                                .let { if (it == "invalid-params" && service != null) null else it }
                                ?: "not-supported"
                            fail(errorText(
                                code = code, message = done["error"]["message"].str,
                                title = title, agentId = agentId, service = service,
                            ), code)
                        }
                        return
                    }
                } else {
                    // An unknown task id means the desktop lost the sign-in; other errors are
                    // re-polled until the computer has been silent for too long.
                    val message = polled["error"]["message"].str
                    // The desktop's own error text is matched as a substring.
                    if (message?.contains("Unknown system task") == true) {
                        fail("ZenmeRex на компьютере перезапустился. Начните вход заново.")
                        return
                    }
                    // With the default Timing this fails after more than 120 s without a good
                    // poll; time spent inside failed calls, up to 30 s each, counts too.
                    if (clock.now() - silentSince > timing.giveUpMs) {
                        fail("Компьютер перестал отвечать. Проверьте, что он включён, и начните вход заново.")
                        return
                    }
                }
                // Waits after every poll, good or failed, before the next one.
                clock.sleep(timing.pollMs)
            }
        }

        /** Hand the code the user pasted to the running sign-in. */
        suspend fun sendCode(code: String): Boolean {
            val id = taskId ?: return false
            // A blank code is refused without a call and leaves the state unchanged.
            val value = code.trim().takeIf { it.isNotEmpty() } ?: return false
            val ok = try {
                calls.call(
                    "capabilities.invoke",
                    tasks("respond", jsonOf("taskId" to id, "answer" to jsonOf("code" to value))),
                    30_000L,
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }?.get("ok").bool == true
            // Only the desktop's ok marks the code as sent; a failed call leaves codeSent as it
            // was.
            if (ok) _state.update { it.copy(codeSent = true, codeIncomplete = false) }
            return ok
        }

        /** Stop a sign-in that has not finished. Retries the cancel a few times; errors are swallowed. */
        suspend fun cancel() {
            cancelled = true
            val id = taskId ?: return
            // A finished or failed task is not sent a cancel.
            if (ended) return
            sendCancel(id)
        }

        private suspend fun sendCancel(id: String) {
            repeat(timing.cancelTries) { attempt ->
                // Stop retrying once the task has ended.
                if (ended) return
                val sent = try {
                    calls.call(
                        "capabilities.invoke",
                        tasks("respond", jsonOf("taskId" to id, "answer" to jsonOf("cancel" to true))),
                        15_000L,
                    )
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    null
                }
                if (sent?.get("ok").bool == true) return
                // There is no sleep after the last try. With the defaults that is at most 10 calls
                // and 9 waits of 500 ms.
                if (attempt < timing.cancelTries - 1) clock.sleep(timing.cancelRetryMs)
            }
        }
    }
}
