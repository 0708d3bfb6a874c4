/*
 * Shows one scheduled automation in a sheet, either as a schedule page or, for a new or edited
 * automation, as the editor. AutomationSheet owns the state (local enabled flag, busy, error and
 * notice texts, and whether the history sheet or delete dialog is open) and passes it down to
 * SchedulePage, which reports taps back through callbacks. Every server action goes through act,
 * which runs the client call in a coroutine, then sets the notice or the error text and calls
 * onChanged on success. A new notice restarts SchedulePage's run reload, and RunHistorySheet lists
 * all runs lazily, with the two small classes supplying each row's key and content type.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.HourglassTop
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.assistants.SchedulePanel
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.NoticeTone
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sessions.AgentAvatar
import java.util.Locale
import kotlinx.coroutines.launch

/** Подробности расписания, история запусков, редактирование и удаление задачи. */
@Composable
fun AutomationSheet(
    client: HappierClient,
    target: EditTarget,
    onClose: () -> Unit,
    onSaved: () -> Unit,
    onChanged: () -> Unit,
    onOpenSession: (String) -> Unit,
) {
    val a = target.existing
    val scope = rememberCoroutineScope()
    // Локальное enabled, сбрасывается при смене задачи.
    var enabled by remember(a?.id) { mutableStateOf(a?.enabled ?: true) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    var history by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    // Редактирование разворачивается на месте страницы; новая задача сразу открывается в редакторе.
    var editing by remember(a?.id) { mutableStateOf(a == null) }

    // Sets busy before launching and clears it after the block ends either way, so buttons gated
    // on !busy stay disabled for the whole call. On success the notice becomes successText (null
    // clears it) and the error is dropped. On failure only the error changes and onChanged is not
    // called.
    fun act(successText: String?, block: suspend () -> Unit) {
        busy = true
        scope.launch {
            runCatching { block() }
                .onSuccess { notice = successText; error = null; onChanged() }
                .onFailure { error = ErrorText.of(it, "Не получилось") }
            busy = false
        }
    }

    AdaptiveSheet(onClose, true) {
        // The a == null check is repeated here so that the else branch can use a as non-null.
        if (editing || a == null) {
            AutomationEditor(
                client = client,
                target = target.copy(existing = a?.copy(enabled = enabled)),
                onClose = { if (a == null) onClose() else editing = false },
                onSaved = onSaved,
            )
        } else {
            SchedulePage(
                client = client, a = a, enabled = enabled, busy = busy,
                error = error, notice = notice,
                onClose = onClose,
                onEnabled = { on ->
                    act(if (on) "Включено" else "На паузе") {
                        // Enabled changes only after the server call returns, so a failed call
                        // leaves the switch where it was and shows the error instead.
                        client.setAutomationEnabled(a.id, on)
                        enabled = on
                    }
                },
                onRun = { act("Запущено — чат появится через несколько секунд") { client.runAutomationNow(a.id) } },
                onEdit = { editing = true },
                onHistory = { history = true },
                onDelete = { deleting = true },
                onOpen = { sid -> onClose(); onOpenSession(sid) },
            )
        }
    }

    // Drawn after the AdaptiveSheet, so the history sheet appears on top of the page; opening a
    // chat from it closes both sheets before navigating.
    if (history && a != null) {
        RunHistorySheet(client = client, automation = a,
            onOpenSession = { s -> history = false; onClose(); onOpenSession(s) },
            onClose = { history = false })
    }

    if (deleting && a != null) {
        AlertDialog(
            onDismissRequest = { deleting = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = false
                    act(null) {
                        // onClose runs only if the delete succeeds; a failure keeps the sheet open
                        // with the error shown.
                        client.deleteAutomation(a.id)
                        onClose()
                    }
                }) {
                    AppText("Удалить", color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.labelLarge)
                }
            },
            dismissButton = {
                TextButton(onClick = { deleting = false }) {
                    AppText("Отмена", style = MaterialTheme.typography.labelLarge)
                }
            },
            title = { AppText("Удалить «${a.name}»?") },
            text = { AppText("История запусков сохранится, сами запуски больше не появятся.",
                style = MaterialTheme.typography.bodyMedium) },
            destructive = true,
        )
    }
}

/** Страница расписания: шапка, переключатель, последние запуски и удаление. */
@Composable
private fun SchedulePage(
    client: HappierClient,
    a: HappierClient.Automation,
    enabled: Boolean,
    busy: Boolean,
    error: String?,
    notice: String?,
    onClose: () -> Unit,
    onEnabled: (Boolean) -> Unit,
    onRun: () -> Unit,
    onEdit: () -> Unit,
    onHistory: () -> Unit,
    onDelete: () -> Unit,
    onOpen: (String) -> Unit,
) {
    BackHandler { onClose() }
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Null when the automation has no session id or that session is not in the client's current
    // map.
    val chat = a.existingSessionId?.let { sessions[it] }
    val assistant = chat?.takeIf { Assistants.isAssistant(it) }

    // Запуски перечитываются при смене задачи, после каждого действия и по «Повторить».
    var runs by remember { mutableStateOf<List<HappierClient.AutomationRun>?>(null) }
    var runsFailed by remember { mutableStateOf(false) }
    var reread by remember { mutableStateOf(0) }
    // Reruns when the automation, the notice or the retry counter changes. Actions that set a new
    // notice text trigger a reload, e.g. pausing ("На паузе") and then enabling ("Включено"); an
    // action repeating the same text leaves the key unchanged.
    LaunchedEffect(a.id, notice, reread) {
        runCatching { client.automationRuns(a.id) }
            .onSuccess { runs = it; runsFailed = false }
            .onFailure { runsFailed = runs == null }
    }

    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        PageBar(title = null, onClose = onClose, back = true)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            // Шапка: аватар + имя + ассистент/расписание
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp)) {
                Box(Modifier.size(52.dp), contentAlignment = Alignment.Center) {
                    if (assistant != null) {
                        AssistantAvatar(
                            Assistants.nameOf(settings, assistant),
                            Assistants.avatarOf(settings, assistant), 52.dp)
                    } else {
                        AgentAvatar(AgentKind.of(a.agent), 44.dp)
                    }
                }
                Column(Modifier.padding(start = 14.dp)) {
                    AppText(a.name, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    val who = assistant?.let { Assistants.nameOf(settings, it) }
                        ?: chat?.title
                    // The first letter is lowercased because the schedule text follows the
                    // assistant or chat name after " · "; with no name the line is just the
                    // lowercased schedule.
                    val sched = describeSchedule(a.schedule).replaceFirstChar { it.lowercase(Locale.ROOT) }
                    val line = listOfNotNull(who, sched).joinToString(" · ")
                    AppText(line, style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }

            error?.let { Notice(it, error = true) }
            notice?.let { Hint(it) }

            // The next-run note appears only while enabled and only if describeNextRun gives a
            // value.
            Group(
                note = describeNextRun(a.nextRunAt)?.takeIf { enabled }
                    ?.let { "Следующий запуск: $it" },
            ) {
                SwitchRow("По расписанию", if (!enabled) "На паузе" else null, enabled,
                    Icons.Outlined.PlayCircleOutline, !busy, Hue.Green, onEnabled)
                // Running now is blocked while paused or while another action is in progress.
                ActionRow("Запустить сейчас", Icons.Outlined.Bolt, enabled = enabled && !busy, onClick = onRun)
                // Editing needs the template; without it only the warning below is shown, while
                // pause, history and delete stay available.
                if (a.template != null) {
                    NavRow("Изменить", icon = Icons.Outlined.Edit, tint = Hue.Blue, onClick = onEdit)
                }
            }

            if (a.template == null) {
                Notice(
                    "Не удалось прочитать расписание на этом устройстве. История, пауза и удаление доступны.",
                    tone = NoticeTone.Warning,
                )
            }

            // Показываются только три последних запуска.
            val shown = (runs ?: emptyList()).take(3)
            // The header link appears only above three runs: with five runs it shows the link and
            // the three newest rows, with two runs the bottom "Все запуски" row is used instead.
            Group("История запусков",
                action = "Все".takeIf { (runs?.size ?: 0) > 3 },
                onAction = onHistory) {
                // Checked in this order: failure, loading, then empty. In the first two cases
                // shown is empty, so the loop below draws nothing.
                if (runsFailed) {
                    ActionRow("Повторить", Icons.Outlined.Refresh,
                        note = "История не загрузилась") { reread++ }
                } else if (runs == null) {
                    Hint("Загружаю…", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                } else if (shown.isEmpty()) {
                    Hint("Запусков ещё не было", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
                for (run in shown) {
                    // A null session id makes the row plain and not clickable.
                    val sid = client.automationRunSession(run, a)
                    // Any state not listed falls into the grey queued case. A failed run gets ": "
                    // plus the message, else the code, when either is present; e.g. no message and
                    // code "timeout" gives "Ошибка: timeout", and neither gives just "Ошибка".
                    val (icon, hue, label) = when (run.state) {
                        "succeeded" -> Triple(Icons.Outlined.CheckCircle, Hue.Green, null)
                        "failed" -> Triple(Icons.Outlined.ErrorOutline, Hue.Red,
                            "Ошибка" + (run.errorMessage ?: run.errorCode)?.let { ": $it" }.orEmpty())
                        "claimed", "running" -> Triple(Icons.Outlined.HourglassTop, Hue.Accent, "Выполняется")
                        "cancelled" -> Triple(Icons.Outlined.ErrorOutline, Hue.Grey, "Отменено")
                        "expired" -> Triple(Icons.Outlined.ErrorOutline, Hue.Grey, "Истекло")
                        else -> Triple(Icons.Outlined.HourglassTop, Hue.Grey, "В очереди")
                    }
                    val late = SchedulePanel.lateText(
                        run.scheduledAt, run.startedAt)
                    // Runs that have not started yet show their scheduled time instead.
                    val time = SchedulePanel.time(
                        run.startedAt ?: run.scheduledAt)
                    // Becomes null when both parts are null, e.g. a succeeded run with no lateness
                    // text, so the row has no note at all.
                    val note = listOfNotNull(label, late).joinToString(" · ").takeIf { it.isNotEmpty() }
                    if (sid != null) NavRow(time, note, icon, "Открыть чат", hue) {
                        onOpen(sid)
                    } else ItemRow(time, note, icon = icon, tint = hue)
                }
                // Пока запусков не больше трёх, ссылки в заголовке нет — вместо неё строка внизу.
                if ((runs?.size ?: 0) <= 3) ActionRow("Все запуски", Icons.Outlined.History, onClick = onHistory)
            }

            // Disabled while busy so a delete cannot start during another action; the dialog
            // itself calls act.
            Group { ActionRow("Удалить расписание", Icons.Outlined.DeleteOutline, destructive = true, enabled = !busy, onClick = onDelete) }
        }
    }
    }
}

/** All runs of [automation], newest first; a run with a chat opens it. */
@Composable
private fun RunHistorySheet(
    client: HappierClient,
    automation: HappierClient.Automation,
    onOpenSession: (String) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on the automation id, so switching automations drops the old list and shows loading
    // again.
    var runs by remember(automation.id) { mutableStateOf<List<HappierClient.AutomationRun>?>(null) }
    var failed by remember { mutableStateOf<String?>(null) }
    var reread by remember { mutableStateOf(0) }
    LaunchedEffect(automation.id, reread) {
        runCatching { client.automationRuns(automation.id) }
            .onSuccess { runs = it; failed = null }
            .onFailure { failed = ErrorText.of(it, "История не загрузилась") }
    }
    val sessions = client.sessions.collectAsState()
    val extra = LocalExtraColors.current
    AdaptiveSheet(onClose) {
        PageBar(title = "Все запуски", onClose = onClose)
        val list = runs
        when {
            // As on the schedule page, the retry row replaces content only when no list exists; a
            // failed reload after success keeps showing the loaded runs.
            failed != null && list == null -> ActionRow("Повторить", Icons.Outlined.Refresh, note = failed) { reread++ }
            list == null -> Hint("Загружаю…", Modifier.padding(16.dp))
            list.isEmpty() -> Hint("Запусков ещё не было", Modifier.padding(16.dp))
            else -> {
                // Remembered on the list and the extra colors, so the row content is rebuilt only
                // when a reload yields a new list or the colors change.
                val row = remember(list, extra) { RunHistoryItemContent(list, client, automation, extra, list, sessions, onOpenSession) }
                LazyColumn(
                    Modifier.fillMaxWidth().heightIn(max = 640.dp).padding(horizontal = 16.dp).padding(bottom = 16.dp),
                ) {
                    // Rows are keyed by run id, so a reload that shifts runs keeps each row's
                    // state with its run rather than its position.
                    items(list.size, key = RunHistoryItemKey(list) { _, r -> r.id }, contentType = RunHistoryItemContentType(list)) { i -> row(this, i) }
                }
            }
        }
    }
}

/**
 * Adapts a (index, run) key function to the (Int) -> Any shape that items expects, looking the run
 * up in the list by index.
 */
private class RunHistoryItemKey(
    private val items: List<HappierClient.AutomationRun>,
    private val key: (Int, HappierClient.AutomationRun) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}

/**
 * Supplies the contentType argument for items; every row gets null.
 */
private class RunHistoryItemContentType(
    private val items: List<HappierClient.AutomationRun>,
) : (Int) -> Any? {
    // Default content type: the item is read, but no type is assigned.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
