package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.automations.AutomationEditor
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.chat.ScheduledRow
import com.zenmerex.app.ui.chat.scheduledRowText
import com.zenmerex.app.ui.chat.scheduledStatus
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Loads the session's automations, their runs and scheduled items, and shows the schedule panel or its editor.
@Composable
fun ScheduleContent(
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledRow>?,
    onClose: () -> Unit,
    inline: Boolean = false,
    onCount: (Int) -> Unit = {},
    onNight: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    var reload by remember { mutableIntStateOf(0) }
    // Null means not loaded yet, which is distinct from an empty list.
    var automations by remember { mutableStateOf<List<HappierClient.Automation>?>(null) }
    var runs by remember { mutableStateOf<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(notice) {
        // The notice clears after six seconds. Setting a different text restarts the timer, but
        // setting the same text while it is still shown does not.
        if (notice != null) { delay(6_000); notice = null }
    }
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    // Входящие, назначенные этой сессии.
    val scheduled by client.scheduled(session.id).collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Runs on first display and again on each reload increment. If loading fails, the previous
    // lists are kept.
    LaunchedEffect(reload) {
        try {
            // Only automations bound to this session are shown and counted.
            val list = client.listAutomations(); val mine = list.filter { it.existingSessionId == session.id }
            automations = mine
            onCount(mine.size)
            // История: последние прогоны своих автоматизаций.
            val now = System.currentTimeMillis(); val list2 = mutableListOf<Pair<HappierClient.Automation, HappierClient.AutomationRun>>()
            // A failed run fetch for one automation counts as no runs, so one bad automation does
            // not fail the whole panel load.
            for (a in mine) { SchedulePanel.past(try { client.automationRuns(a.id) } catch (_: Throwable) { emptyList() }, now).forEach { list2 += a to it } }
            // Newest runs first, at most 8 across all of this session's automations.
            runs = list2.sortedByDescending { it.second.startedAt }.take(8)
            client.refreshScheduled(session.id)  // входящие, назначенные сессии
            error = null
        } catch (e: Throwable) { error = e.message ?: "Не удалось загрузить расписания" }
    }
    val act: (suspend () -> Unit) -> Unit = { block ->
        scope.launch {
            // Reload only after the action succeeds. A failure shows its message and keeps the
            // current lists.
            try { block(); reload++ } catch (e: Throwable) { error = e.message }
        }
    }
    editing?.let { target ->
        if (!inline) {
            AutomationEditor(
                client,
                target,
                { editing = null },
                { editing = null; reload++ },
            )
            // When not inline, the editor replaces the panel entirely. Inline, it opens as a
            // full-screen dialog while the panel stays rendered underneath.
            return
        }
        Dialog(onDismissRequest = { editing = null }, properties = fullScreenDialogProperties()) {
            AutomationEditor(client, target, { editing = null }, { editing = null; reload++ })
        }
    }
    // Rows supplied by the caller win. Otherwise only pending and failed items are shown, earliest
    // delivery first.
    val rows: List<ScheduledRow> = waiting
        ?: scheduled.filter { it.status == "scheduled" || it.status == "failed" }
            .sortedBy { it.deliverAt }
            .map { s ->
                ScheduledRow(
                    id = s.localId,
                    text = scheduledRowText(s),
                    status = scheduledStatus(s.deliverAt, s.failureCode, trigger = s.trigger, attempt = s.resumeAttempts),
                    failed = s.status == "failed",
                    onDelete = { act { client.deleteScheduled(session.id, s.localId) } },
                    onSendNow = { act { client.dispatchScheduled(session.id, s.localId) } },
                )
            }
    ScheduleView(
        title = session.title,
        automations = automations,
        runs = runs,
        rows = rows,
        error = error,
        onClose = onClose,
        onToggle = { a, on -> act { client.setAutomationEnabled(a.id, on) } },
        onRun = { a -> act { client.runAutomationNow(a.id); notice = "Запущено вручную" } },
        onDelete = { a -> act { client.deleteAutomation(a.id) } },
        onEdit = { a -> editing = EditTarget(a) },
        onNew = { editing = EditTarget(session = session) },
        notice = notice,
        inline = inline,
        sleepSummary = if (session.agent == AgentKind.claude)
            AssistantSleepTime.summary(AssistantSleepTime.start(settings)) else null,
        onNight = onNight,
    )
}
