package com.zenmerex.app.core.assistants

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Where a tap on a switch chip stands, separate from where the account stands.
 *
 * It is a map, keyed by session, so no surface has to be the one that was careful.
 */
object SwitchRequests {

    data class Request(
        val at: Long,

        /**
         * Why the account turned the offer away, if it did. Written down here,
         * so a failed switch does not spin as if it were thinking.
         */
        val refused: String? = null,

        /**
         * What the account reported about a switch it accepted but has not yet
         * applied, so the wait can be explained.
         */
        val note: String? = null,
    )

    /**
     * Each change assigns a whole new map, so collectors of requests see every change as a new
     * value.
     */
    private val asked = MutableStateFlow<Map<String, Request>>(emptyMap())

    fun note(sessionId: String, request: Request) {
        /**
         * A later request for the same session replaces the earlier one.
         */
        asked.value = asked.value + (sessionId to request)
    }

    /** Abandoned, from whatever path left the session without ever saying yes. */
    fun forget(sessionId: String) {
        asked.value = asked.value - sessionId
    }

    /** Every outstanding request, keyed by session. */
    val requests: StateFlow<Map<String, Request>> = asked

    /**
     * Offer the switch and report where it stands.
     *
     * The request is recorded at once; the offer itself runs in the background.
     * A refusal or a note from the account is written onto the request.
     *
     * When `then` is given, the session is read again every five seconds until
     * the progress settles or the deadline passes, and `then` receives what was
     * found, or [AssistantEngine.Progress.None] if the wait ran out. Nothing is
     * reported if the session is gone.
     */
    fun start(
        client: HappierClient,
        machineId: String,
        sessionId: String,
        choice: AssistantEngine.Choice,
        at: Long = System.currentTimeMillis(),
        then: (suspend (AssistantEngine.Progress) -> Unit)? = null,
    ) {
        // Recorded before the launch, so observers see the tap even while the offer is still
        // running.
        note(sessionId, Request(at = at))

        scope.launch {
            val (answer, noted) = client.switchAssistantEngine(machineId, sessionId, choice)
            when {
                // A refusal wins over a note; with neither, the request stays as first recorded.
                answer is ContextRefresh.Answer.Failed ->
                    note(sessionId, Request(at = at, refused = answer.text))
                noted != null ->
                    note(sessionId, Request(at = at, note = noted))
            }
            if (then == null) return@launch

            // Half an hour past the apply window, since the account may keep its
            // own clock running before the switch is applied.
            val deadline = at + 720_000L + 30 * 60_000L
            // Deadline is 42 minutes after at: 720,000 ms (12 min) plus 1,800,000 ms (30 min).
            while (true) {
                // Session gone means then is never called.
                val current = client.sessions.value[sessionId] ?: break

                // Judged by reading again every few seconds, not from one snapshot
                // at the start.
                val progress = AssistantEngine.progress(
                    request = asked.value[sessionId],
                    entry = ContextRefresh.log(current).firstOrNull { it.reason == "switch" },
                    session = current,
                    nowMs = System.currentTimeMillis(),
                )

                // Both Working and None mean keep waiting.
                val finished = progress != AssistantEngine.Progress.Working &&
                    progress != AssistantEngine.Progress.None
                // Checked after each read, so one last read can land past the deadline, and a
                // timeout reports None.
                if (finished || System.currentTimeMillis() > deadline) {
                    then(if (finished) progress else AssistantEngine.Progress.None)
                    break
                }
                delay(5000)
            }
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later starts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
