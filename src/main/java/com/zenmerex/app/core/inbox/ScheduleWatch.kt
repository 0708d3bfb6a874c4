/*
 * Polls automation runs on a fixed interval and turns finished runs into inbox feed items. start
 * launches a loop that calls look, then waits everyMs; stop cancels it. Only runs dated from
 * shortly before construction are reported.
 */
package com.zenmerex.app.core.inbox

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.nowMs
import com.zenmerex.app.ui.assistants.SchedulePanel
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ScheduleWatch(
    private val client: HappierClient,
    private val scope: CoroutineScope,
    private val feed: InboxFeed,
    private val everyMs: Long = 2 * 60_000L,
    private val clock: () -> Long = ::nowMs,
) {
    private var job: Job? = null
    /**
     * Taken at construction, not in start, so restarting keeps the same cutoff.
     */
    private val startedAt = clock()

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // A failing pass is swallowed so the loop keeps polling. The first pass runs
                // before any delay.
                runCatching { look() }
                delay(everyMs)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    internal suspend fun look() {
        // Waits for sessions because item checks run sessions against the loaded list.
        if (!client.sessionsLoaded.value) return
        for (a in client.listAutomations()) {
            for (run in SchedulePanel.past(client.automationRuns(a.id), clock())) {
                // Dates a run by its end, else its start, else its schedule. With FRESH_MS at five
                // minutes and a start at 12:00, a run ending 11:56 passes, one ending 11:54 does
                // not.
                val at = run.finishedAt ?: run.startedAt ?: run.scheduledAt
                // Only runs from shortly before this watch started onwards
                if (at >= startedAt - FRESH_MS) {
                    // Runs still in progress are not reported
                    if (run.state !in setOf("queued", "claimed", "running")) {
                        feed.add(item(a, run, at))
                    }
                }
            }
        }
    }

    private fun item(a: HappierClient.Automation, run: HappierClient.AutomationRun, at: Long): InboxFeed.Item {
        val late = SchedulePanel.lateText(run.scheduledAt, run.startedAt)
        // An error code marks the run failed whatever its state says.
        val failed = run.state == "failed" || run.errorCode != null
        val what =
            if (failed) {
                "Не сработало" +
                    (run.errorMessage?.let { ": $it" }.orEmpty())
            } else {
                "Сработало в ${SimpleDateFormat("HH:mm").format(Date(run.scheduledAt))}"
            }
        val text = listOfNotNull(what, late).joinToString(" · ")
        // A run session not among loaded sessions is dropped, and the item then links to the
        // automation's schedule instead.
        val session = client.automationRunSession(run, a)?.takeIf { it in client.sessions.value }
        return InboxFeed.Item(
            id = "run:${run.id}",
            kind = InboxFeed.Kind.Info,
            sessionId = session.orEmpty(),
            title = a.name,
            text = text,
            at = at,
            from = "Расписание",
            target = if (session == null) "schedule:${a.id}" else null,
        )
    }

    private companion object {
        const val FRESH_MS = 5 * 60_000L
    }
}
