/*
 * Builds the automation editor screen and the Russian texts that describe a schedule and its next
 * run. The editor keeps each field in state keyed on the automation's id and derives from these
 * fields whether saving is allowed. Every server call goes through one helper that sets a busy
 * flag and turns a failure into an error notice. While picking is set, a chat picker sheet is
 * drawn over the page, and the back gesture closes that sheet before it closes the page.
 * describeSchedule reads a schedule back through ScheduleForm, using the same Monday-first day
 * list as the weekly day picker.
 */
package com.zenmerex.app.ui.automations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bolt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.PlayCircleOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PageBar
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.PillButton
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.launch

/**
 * Editor of one automation: what to write, when (a [ScheduleForm]) and where — an existing chat or a
 * new chat on a computer's folder each run. For an existing automation it also pauses, runs and
 * deletes it. [onSaved] runs after the server took the change.
 */
@Composable
fun AutomationEditor(client: HappierClient, target: EditTarget, onClose: () -> Unit, onSaved: () -> Unit) {
    val a = target.existing
    val p = target.prefill
    val scope = rememberCoroutineScope()
    // Field state is keyed on the automation id, so opening another automation resets the fields.
    // Values come from the existing automation first, then from the target's prefill.
    var name by remember(a?.id) { mutableStateOf(a?.name ?: p.name) }
    var prompt by remember(a?.id) { mutableStateOf(a?.prompt ?: p.prompt) }
    // A form given by the target wins over the one rebuilt from the saved schedule; with neither,
    // a default ScheduleForm is used.
    var form by remember(a?.id) { mutableStateOf(target.form ?: a?.schedule?.let(ScheduleForm::from) ?: ScheduleForm()) }
    // For an existing automation its own chat id is used even when it is null, so a prefilled chat
    // never replaces a saved choice of a new chat per run.
    var sessionId by remember(a?.id) { mutableStateOf(if (a != null) a.existingSessionId else p.targetSessionId) }
    var machineId by remember(a?.id) { mutableStateOf(a?.machineId ?: p.machineId) }
    var directory by remember(a?.id) { mutableStateOf(a?.directory ?: p.directory ?: "") }
    // An agent id that AgentKind.of cannot map falls back to the prefill's agent, then to Claude.
    var agent by remember(a?.id) { mutableStateOf(AgentKind.of(a?.agent) ?: p.agent ?: AgentKind.Claude) }
    // Kept as a state holder rather than a delegated var because the holder itself is handed to
    // toggleAutomation below, not just its value.
    val enabled = remember(a?.id) { mutableStateOf(a?.enabled ?: true) }
    // picking, busy and error are not keyed on the id, so they survive a switch to another
    // automation.
    var picking by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()

    // Runs one server action. busy goes true before the launch and back to false after the block
    // ends or throws. A throw becomes the text of the error notice instead of escaping the scope,
    // and the steps after the throwing call are skipped, so onSaved below runs only after a save
    // that did not throw.
    fun act(block: suspend () -> Unit) {
        busy = true
        scope.launch {
            runCatching { block() }.onFailure { error = ErrorText.of(it, "Не получилось") }
            busy = false
        }
    }

    // A cron expression is checked for its five fields before it can be saved.
    val cronOk = form.repeat != Repeat.Cron || form.cron.trim().split(Regex("\\s+")).size == 5
    // A target is complete with a chosen chat, or with a computer plus a non-blank folder for a
    // new chat on each run.
    val whereOk = sessionId != null || (machineId != null && directory.isNotBlank())
    val canSave = !busy && name.isNotBlank() && prompt.isNotBlank() && cronOk && whereOk

    // Back first closes the chat picker and closes the editor only when no picker is open.
    BackHandler { if (picking) picking = false else onClose() }
    Surface(color = MaterialTheme.colorScheme.background, modifier = Modifier.fillMaxSize()) {
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        PageBar(title = if (a == null) "Новое расписание" else "Изменить расписание", onClose = onClose, back = a != null)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(bottom = 24.dp)) {
            error?.let { Notice(it, error = true) }
            Group("Задача") {
                AppTextField(name, { name = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                    singleLine = true, label = { AppText("Название") })
                AppTextField(prompt, { prompt = it }, Modifier.fillMaxWidth().heightIn(min = 96.dp).padding(horizontal = 16.dp, vertical = 6.dp),
                    label = { AppText("Что написать в чат") })
            }
            // The description under the group is left out while the cron text does not have five
            // fields.
            Group("Когда", note = describeSchedule(form.toSchedule()).takeIf { cronOk }) {
                PickerRow("Повтор", Repeat.entries.map { Option(it, it.title) }, form.repeat, onSelect = { form = form.copy(repeat = it) })
                when (form.repeat) {
                    Repeat.Daily, Repeat.Weekdays, Repeat.Weekly -> {
                        if (form.repeat == Repeat.Weekly) {
                            // Options map list positions to cron day numbers: Monday at index 0
                            // becomes 1, and Sunday at index 6 becomes (6 + 1) % 7 = 0.
                            PickerRow("День", DAYS.indices.map { Option((it + 1) % 7, DAYS[it]) }, form.day, onSelect = { form = form.copy(day = it) })
                        }
                        PickerRow("Час", (0..23).map { Option(it, "%02d".format(it)) }, form.hour, onSelect = { form = form.copy(hour = it) })
                        // Minutes are offered in steps of five, from 00 through 55.
                        PickerRow("Минуты", (0..55 step 5).map { Option(it, "%02d".format(it)) }, form.minute, onSelect = { form = form.copy(minute = it) })
                    }
                    Repeat.Hours -> PickerRow("Каждые", ScheduleForm.HOURS.map { Option(it, "$it ч") }, form.everyHours, onSelect = { form = form.copy(everyHours = it) })
                    Repeat.Cron -> {
                        AppTextField(form.cron, { form = form.copy(cron = it) }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                            singleLine = true, isError = !cronOk, label = { AppText("Cron: минута час день месяц день недели") })
                    }
                    Repeat.Manual -> Hint("Запускается только кнопкой «Запустить сейчас».", Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
                }
            }
            Group("Куда") {
                val chat = sessionId?.let { sessions[it] }
                // A chat id that is no longer among the sessions reads «Чат удалён»; with no id
                // the row invites a choice.
                ChoiceRow("В чат", chat?.title ?: sessionId?.let { "Чат удалён" } ?: "Выбрать чат", sessionId != null,
                    Icons.Outlined.ChatBubbleOutline, onClick = { picking = true })
                // Clearing the chat id switches to a new chat per run and reveals the computer,
                // folder and agent rows.
                ChoiceRow("В новый чат каждый раз", null, sessionId == null, onClick = { sessionId = null })
                if (sessionId == null) {
                    // Revoked computers are not offered. Picking a computer fills the folder with
                    // its home directory only when the folder is blank, so a typed path is kept.
                    PickerRow("Компьютер", machines.values.filter { !it.revoked }.map { Option(it.id, it.host) }, machineId,
                        onSelect = { machineId = it; if (directory.isBlank()) directory = machines[it]?.homeDir.orEmpty() })
                    AppTextField(directory, { directory = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
                        singleLine = true, label = { AppText("Папка на компьютере") })
                    PickerRow("Агент", AgentKind.entries.map { Option(it, it.title) }, agent, onSelect = { agent = it })
                }
            }
            if (a != null) {
                Group {
                    // The switch and the two actions exist only for a saved automation. Each runs
                    // through act, so all of them are disabled while one call is in flight.
                    SwitchRow("По расписанию", if (!enabled.value) "На паузе" else null, enabled.value,
                        Icons.Outlined.PlayCircleOutline, !busy, Hue.Green, { on -> act { toggleAutomation(client, a, on, enabled) } })
                    // A paused automation cannot be run from here.
                    ActionRow("Запустить сейчас", Icons.Outlined.Bolt, enabled = enabled.value && !busy) { act { triggerAutomationRun(client, a) } }
                    ActionRow("Удалить расписание", Icons.Outlined.DeleteOutline, destructive = true, enabled = !busy) {
                        act { deleteAutomationAndClose(client, a, onClose) }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp, androidx.compose.ui.Alignment.End)) {
                TextButton(onClose) { AppText("Отмена") }
                PillButton("Сохранить", onClick = {
                    act {
                        // Computer, folder and agent are sent only for a new chat per run; with a
                        // chat chosen they go as null. Name and prompt are trimmed before sending.
                        client.saveAutomation(
                            id = a?.id,
                            name = name.trim(),
                            prompt = prompt.trim(),
                            schedule = form.toSchedule(),
                            existingSessionId = sessionId,
                            machineId = if (sessionId == null) machineId else null,
                            directory = if (sessionId == null) directory.trim() else null,
                            agent = if (sessionId == null) agent.id else null,
                            enabled = enabled.value,
                        )
                        onSaved()
                    }
                }, enabled = canSave)
            }
        }
    }
    }

    if (picking) {
        // Chats of agents on computers can receive an automation; newest first.
        val items = remember(sessions) { sessions.values.filter { it.machineId != null }.sortedByDescending { it.lastActivityAt } }
        // Choosing a row stores its chat id and closes the sheet.
        val row = remember(items) { ChatPickerItemContent(items) { id -> sessionId = id; picking = false } }
        AdaptiveSheet({ picking = false }) {
            PageBar(title = "Выберите чат", onClose = { picking = false })
            // With no chats the hint is drawn above an empty list area.
            if (items.isEmpty()) Hint("Чатов с агентами пока нет.", Modifier.padding(16.dp))
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 520.dp).padding(horizontal = 16.dp)) {
                // Rows are keyed by chat id, so they keep their identity when the order by
                // activity changes.
                items(items.size, key = { items[it].id }) { i -> row(this, i, currentComposer, 0) }
            }
        }
    }
}

/** Days of the week from Monday; Monday is cron day 1, Sunday cron day 0. */
private val DAYS = listOf("Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье")

/** A schedule in words: «Каждый день в 09:00», «По будням в 18:30», «Каждые 4 ч», … */
fun describeSchedule(s: HappierClient.Schedule): String {
    val f = ScheduleForm.from(s)
    val at = "%02d:%02d".format(f.hour, f.minute)
    return when (f.repeat) {
        Repeat.Daily -> "Каждый день в $at"
        Repeat.Weekdays -> "По будням в $at"
        // Cron day numbers go back to list positions: day 1 gives (1 + 6) % 7 = 0, Monday, and day
        // 0 gives 6, Sunday.
        Repeat.Weekly -> "${DAYS[(f.day + 6) % 7]}, $at, раз в неделю"
        Repeat.Hours -> "Каждые ${f.everyHours} ч"
        Repeat.Manual -> "Вручную"
        Repeat.Cron -> Regex("^\\*/(\\d+) \\* \\* \\* \\*$").find(f.cron.trim())?.let { "Каждые ${it.groupValues[1]} мин" }
            ?: "По расписанию cron: ${f.cron.trim()}"
    }
}

/** When the next run is, in words («сегодня в 09:00», «завтра в 09:00», «22 мая в 09:00»); null without one. */
fun describeNextRun(at: Long?, now: Long = System.currentTimeMillis()): String? {
    // Without a time there is nothing to describe, so the result is null.
    at ?: return null
    val zone = java.time.ZoneId.systemDefault()
    val day = java.time.Instant.ofEpochMilli(at).atZone(zone)
    // Both instants are placed in the device's zone and compared by calendar date, not by elapsed
    // hours. At 23:00, a run at 00:30 reads «завтра в 00:30».
    val today = java.time.Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val time = "%02d:%02d".format(day.hour, day.minute)
    // Dates other than today and tomorrow, past ones included, get the day and the Russian month
    // name, such as «22 мая».
    return when (day.toLocalDate()) {
        today -> "сегодня в $time"
        today.plusDays(1) -> "завтра в $time"
        else -> day.format(java.time.format.DateTimeFormatter.ofPattern("d MMMM", java.util.Locale.forLanguageTag("ru"))) + " в $time"
    }
}
