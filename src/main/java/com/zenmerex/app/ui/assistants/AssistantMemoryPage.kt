/*
 * Builds the memory page for one assistant and the pieces it opens.
 * rememberAssistantMemoryControls keeps one AssistantMemoryControls per avatar key and fills its
 * state and indexError from the computer's memory status. AssistantMemoryPage and
 * assistantMemorySummary read the same object, including pendingMode, changed, failed and busy,
 * and send edits through c.save or c.setMode. The page also loads the shared memory blocks the key
 * may read, and opens sub-sheets through local state that resets when the key changes. The sleep
 * rows read the current night from the session list, and the notebook sheet lists facts, then
 * edits or deletes them and reloads by bumping a round counter.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.outlined.Rule
import com.zenmerex.app.core.assistants.AssistantMemory
import com.zenmerex.app.core.assistants.sleepAssistantNow
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.SwitchRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bedtime
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.StickyNote2
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantMemoryEngine
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.NightLog
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantMemorySettings
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.ActionItemRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.Hue
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowActionProgress
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SheetOrPage
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.memory.AssistantAreasSheet
import com.zenmerex.app.ui.memory.LocalMemoryNav
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Memory controls for one assistant. While the computer is online and nothing
 * is being saved, the memory status is read, scoped memory is switched on when
 * the saved mode needs it, and the status is then polled every few seconds.
 */
@Composable
fun rememberAssistantMemoryControls(
    client: HappierClient,
    a: Assistants.Assistant,
    session: SessionInfo,
    held: Boolean,
): AssistantMemoryControls {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    // The key counts only when the session also has a non-blank machine id. A null key turns off
    // recall settings, shared memory, the sleep row and mode changes everywhere in this file.
    val key = Assistants.avatarKey(a.session)?.takeIf { !a.session.machineId.isNullOrBlank() }
    val machineId = a.session.machineId
    val scope = rememberCoroutineScope()
    // Controls are remembered per key, so a different avatar, or losing the machine id, starts
    // from a fresh AssistantMemoryControls with no state or error.
    val c = remember(key) { AssistantMemoryControls(scope) }
    val savedMode = Assistants.memoryModeOf(settings, a.session)
    // A machine that is missing from the map counts as offline, the same as one that is inactive.
    val online = machines[machineId]?.active ?: false
    // held lets the caller pause status reads while something outside these controls is being
    // saved, in the same way as c.busy.
    val busy = c.busy || held
    // A change to any key cancels the running effect, including its poll loop, and starts again.
    // Bumping c.retry forces a fresh read with the same settings.
    LaunchedEffect(key, savedMode, online, c.retry, busy) {
        // Returning here leaves c.state and c.indexError as they were, so the page keeps showing
        // the last known status while busy or offline.
        if (busy || machineId == null || !online) return@LaunchedEffect
        c.indexError = null
        val fresh = runCatching { client.memoryStatus(machineId) }
            .onFailure { c.indexError = ErrorText.of(it, "компьютер не ответил") }
            .getOrNull()
        // State is set even when the read failed. A failed read therefore clears the old status
        // rather than showing stale progress.
        c.state = fresh
        // Polling happens only when the saved mode is not Off and the computer supports assistant
        // scopes. Otherwise the single read above is all that happens until a key changes.
        if (fresh == null || savedMode == Assistants.MemoryMode.Off || !fresh.assistantScopesSupported) {
            return@LaunchedEffect
        }
        // The result of enabling replaces state when it succeeds. A failure only records the
        // error, and the loop below still runs.
        runCatching { AssistantMemorySettings.ensureEnabled(client, machineId) }
            .onSuccess { c.state = it }
            .onFailure { c.indexError = ErrorText.of(it, "компьютер не ответил") }
        // The loop stops only when the effect is cancelled, for example when busy turns true or
        // the mode changes. Every 3 seconds it reads again, and a successful read clears any
        // earlier error.
        while (isActive) {
            delay(3000L)
            runCatching { client.memoryStatus(machineId) }
                .onSuccess {
                    c.state = it
                    c.indexError = null
                }
                .onFailure { c.indexError = ErrorText.of(it, "компьютер не ответил") }
        }
    }
    return c
}

/** One-line summary of the assistant's memory settings for the menu. */
@Composable
fun assistantMemorySummary(
    client: HappierClient,
    a: Assistants.Assistant,
    c: AssistantMemoryControls,
): String {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val key = Assistants.avatarKey(a.session)?.takeIf { !a.session.machineId.isNullOrBlank() }
    // pendingMode wins over the saved mode, so the menu shows the choice being applied. With no
    // key, recall reads as false and the action check as Off. The engine comes from the live
    // session in the sessions map, falling back to a.session.
    return AssistantMemoryEngine.summary(
        AssistantMemoryEngine.runningOf(sessions[a.session.id] ?: a.session),
        c.pendingMode ?: Assistants.memoryModeOf(settings, a.session),
        key != null && AssistantMemoryEngine.recallOf(settings, key),
        if (key == null) AssistantMemoryEngine.ActionCheck.Off
        else AssistantMemoryEngine.actionCheckOf(settings, key),
    )
}

/**
 * Renders the memory page. Changes go through c, the controls shared with the menu summary. Shared
 * blocks, the open sub-sheet and the block whose areas are being edited are local state keyed by
 * key.
 */
@Composable
fun AssistantMemoryPage(
    client: HappierClient,
    a: Assistants.Assistant,
    session: SessionInfo,
    c: AssistantMemoryControls,
    held: Boolean,
    inline: Boolean = false,
    onSleep: (() -> Unit)? = null,
    onDismiss: () -> Unit,
) {
    val settings by client.accountSettings.collectAsState()
    val machines by client.machines.collectAsState()
    val key = Assistants.avatarKey(a.session)?.takeIf { !a.session.machineId.isNullOrBlank() }
    val online = machines[a.session.machineId]?.active ?: false
    // Same precedence as the summary: a mode still being applied is shown instead of the saved
    // one.
    val mode = c.pendingMode ?: Assistants.memoryModeOf(settings, a.session)
    // The engine is judged from the session passed in, not from the live sessions map that the
    // summary uses.
    val runningEngine = AssistantMemoryEngine.runningOf(session)
    val busy = c.busy || held

    var sub by remember(key) { mutableStateOf<AssistantAction?>(null) }
    // The chosen action's sheet is drawn on top of the page. Dismissing it sets sub back to null,
    // which removes it.
    sub?.let { AssistantActionSheet(client, a, it) { sub = null } }

    var blocks by remember(key) { mutableStateOf<List<MemoryBlocks.Block>?>(null) }
    var areasOf by remember(key) { mutableStateOf<MemoryBlocks.Block?>(null) }
    var blocksError by remember(key) { mutableStateOf<String?>(null) }
    var blocksRound by remember(key) { mutableIntStateOf(0) }
    // Blocks reload when the key changes, when the computer comes online, or when blocksRound is
    // bumped by the retry notice.
    LaunchedEffect(key, online, blocksRound) {
        val machineId = a.session.machineId
        if (key == null || machineId == null || !online) return@LaunchedEffect
        // Only blocks readable by this key are kept, so the shared-memory group lists just what
        // this assistant can see.
        runCatching { MemoryBlocks.list(client, machineId).filter { it.readBy(key) } }
            .onSuccess {
                blocks = it
                blocksError = null
            }
            .onFailure { e ->
                // Some failures only mean the computer has no shared memory yet.
                if (MemoryBlocks.silent(client.machines.value[machineId], e)) {
                    blocks = emptyList()
                    blocksError = null
                } else {
                    // A Connectome.Failed message is shown as it is. Any other failure, or a null
                    // message, falls back to ErrorText.
                    blocksError = e.message?.takeIf { e is Connectome.Failed }
                        ?: ErrorText.of(e, "компьютер не ответил")
                }
            }
    }

    // A saved block replaces the entry with the same id in the local list, so the change shows
    // without reloading every block.
    areasOf?.let { block ->
        if (key != null) AssistantAreasSheet(
            client, block, key, a.name, { areasOf = null },
            { saved -> blocks = blocks?.map { if (it.id == saved.id) saved else it } })
    }

    // The page can't be closed while a save or hold is in progress.
    SheetOrPage(inline, onClose = { if (!busy) onDismiss() }, title = { AssistantSheetTitle(a, "Память · ${a.name}") }) {
        Group {
            NavRow(
                "Блокнот фактов",
                if (runningEngine == AssistantMemoryEngine.Engine.V2) "Что ${a.name} помнит — поиск, правка, удаление"
                else "Что ассистент помнит о вас",
                Icons.Outlined.StickyNote2, tint = Hue.Amber,
            ) { sub = AssistantAction.Memory }
            // The rules-and-open-work row exists only for the V2 engine.
            if (runningEngine == AssistantMemoryEngine.Engine.V2) {
                RowDivider(true)
                NavRow(
                    "Правила и дела",
                    "Ваши правила, открытые дела, сводки и свежие факты",
                    Icons.Outlined.Psychology, tint = Hue.Blue,
                ) { sub = AssistantAction.MemoryOverview }
            }
            // The map is offered only where a sphere exists and navigation is provided.
            val sphere = Connectome.sphereOf(session)
            val nav = LocalMemoryNav.current
            if (sphere != null && nav != null) {
                RowDivider(true)
                NavRow(
                    "Коннектом",
                    "Карта того, что ${a.name} помнит",
                    Icons.Outlined.Hub, tint = Hue.Pink,
                ) { nav.openMap(sphere) }
            }
        }
        // The sleep row needs both a key and the V2 engine.
        if (key != null && runningEngine == AssistantMemoryEngine.Engine.V2) {
            Group { AssistantSleepRow(client, a, onSleep) }
        }
        blocksError?.let {
            // Retrying clears the error and bumps blocksRound, which re-runs the loading effect
            // above.
            Notice("Общая память не прочиталась: $it", action = "Повторить") {
                blocksError = null
                blocksRound++
            }
        }
        // While blocks are loading, or after an error, blocks is null and the shared group is not
        // drawn.
        val shared = blocks ?: emptyList()
        if (key != null && shared.isNotEmpty()) {
            Group(
                "Общая память",
                "Что ${a.name} видит из вашей общей памяти — темы и ваши области. Здесь же можно собрать свою область, например «Домашнее».",
            ) {
                shared.forEachIndexed { i, b ->
                    if (i > 0) RowDivider(true)
                    NavRow(
                        "Что видит из «${b.title}»",
                        MemoryBlocks.openWords(b.openTo(key), b.areas, b.sensitive, b.own)
                            .replaceFirstChar { it.uppercase() },
                        Icons.Outlined.Visibility, tint = Hue.Violet,
                    ) { areasOf = b }
                }
            }
        }
        if (key != null) {
            // Both switches save through c.save, so a change sets c.busy and the spinner at the
            // bottom shows until it finishes.
            MemorySwitchesGroup(
                AssistantMemoryEngine.statusLine(runningEngine, AssistantMemoryEngine.prepareIssueOf(session)),
                AssistantMemoryEngine.recallOf(settings, key),
                { on -> c.save { setAssistantMemoryRecall(client, key, on) } },
                AssistantMemoryEngine.actionCheckOf(settings, key),
                { check -> c.save { setAssistantMemoryActionCheck(client, key, check) } },
            )
        }
        Group(note = "Выбор общий для всех ваших устройств.") {
            // A pick reaches c.setMode only when nothing is busy, a key exists and the pick
            // differs from the current mode. Otherwise the tap does nothing.
            PickerRow(
                "Искать в прошлых разговорах",
                Assistants.MemoryMode.entries.map { Option(it, it.title, it.subtitle) },
                mode, mode.subtitle, Icons.Outlined.History, tint = Hue.Blue,
            ) { next ->
                if (!busy && key != null && next != mode) c.setMode(client, a, next)
            }
        }
        // The first matching case wins. For example, an offline computer with a stored indexError
        // shows the offline text, because the offline check comes first.
        if (mode != Assistants.MemoryMode.Off) Hint(
            when {
                c.pendingMode != null -> "Готовлю поиск по прошлым разговорам…"
                !online -> "Компьютер не в сети — память подготовится при подключении"
                c.indexError != null ->
                    "Настройка сохранена, память пока недоступна: ${c.indexError}"
                else -> Assistants.memoryProgress(c.state)
            }
        )
        // The restart button appears only outside the menu and only when a restart action is
        // provided.
        if (c.changed) {
            Hint("Выбор сохранён: он заработает после перезапуска ассистента.")
            // Inside the menu the restart row is already shown.
            if (!LocalRestartInMenu.current) {
                LocalAssistantRestart.current?.let { restart ->
                    TextButton(restart) { AppText("Перезапустить") }
                }
            }
        }
        // The computer reported that it cannot apply the chosen scope.
        if (c.state?.assistantScopesSupported == false) {
            Notice(
                "На этом компьютере старая версия ZenmeRex: выбранная " +
                    "область поиска пока не применяется. Обновите ZenmeRex на " +
                    "компьютере и перезапустите чат ассистента.",
                true,
            )
        }
        c.failed?.let { AppText(
            "Не получилось: $it",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
        ) }
        // The spinner follows the same busy value that blocks closing and mode picks.
        if (busy) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        }
    }
}

/** Last night's outcome for the assistant and a button to put it to sleep now. */
@Composable
fun AssistantSleepNowGroup(client: HappierClient, a: Assistants.Assistant, online: Boolean) {
    // Without a machine id, nothing is drawn.
    val machineId = a.session.machineId ?: return
    val sessions by client.sessions.collectAsState()
    // The current night is looked up from the live copy of this session together with all
    // sessions, falling back to a.session.
    val last = NightLog.currentSleep(sessions[a.session.id] ?: a.session, sessions.values)
    val scope = rememberCoroutineScope()
    var asking by remember(a.session.id) { mutableStateOf(false) }
    // said pairs the id of the entry that was current at the press with the reply. The reply shows
    // only while that entry is still current, so once a new entry appears its title replaces the
    // reply.
    var said by remember(a.session.id) { mutableStateOf<Pair<String?, String>?>(null) }
    // A pending retry's note wins, then the reply to the last press for this entry.
    val line = last?.takeIf { it.retryAt != null }?.note
        ?: said?.takeIf { it.first == last?.id }?.second
        ?: last?.let { NightLog.title(it) }
        ?: "Ночью память разбирает разговор сама"
    Group {
        ActionItemRow(
            if (last?.retryAt != null) "Повтор сна" else "Последний сон", line,
            Icons.Outlined.Bedtime, Hue.Blue,
        ) {
            // While the request runs, the button becomes a progress mark. The button is disabled
            // while the computer is offline.
            if (asking) RowActionProgress(null)
            else RowActionButton("Уснуть сейчас", enabled = online) {
                asking = true
                val before = last?.id
                scope.launch {
                    // A failure becomes text too, so said always gets a line and asking is always
                    // reset.
                    val note = runCatching { NightLog.sleepNow(client, machineId, a.session.id) }
                        .getOrElse { ErrorText.of(it, "компьютер не ответил") }
                    said = before to note
                    asking = false
                }
            }
        }
    }
}

/** Sleep start time and the current night's brief state. */
@Composable
fun AssistantSleepRow(client: HappierClient, a: Assistants.Assistant, onSleep: (() -> Unit)?) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    val last = NightLog.currentSleep(sessions[a.session.id] ?: a.session, sessions.values)
    val start = AssistantSleepTime.start(settings)
    // With no current night the tail is empty, and the value is only the start time after the
    // prefix.
    val tail = last?.let { " · ${NightLog.brief(it)}" }.orEmpty()
    val value = "С ${AssistantSleepTime.hhmm(start)}$tail"
    // The row opens details only when onSleep is given. Otherwise it is a plain, non-clickable
    // row.
    if (onSleep != null) {
        NavRow(
            "Сон", trailing = value, icon = Icons.Outlined.Bedtime, tint = Hue.Blue,
            onClick = onSleep,
        )
    } else {
        ItemRow(
            "Сон", value, Icons.Outlined.Bedtime, tint = Hue.Blue,
        )
    }
}

/** Asks the computer to put the assistant to sleep now; what it answered, in words. */
private suspend fun NightLog.sleepNow(client: HappierClient, machineId: String, sessionId: String): String =
    when (val r = client.sleepAssistantNow(machineId, sessionId)) {
        // Each answer of sleepAssistantNow is turned into one fixed line. Only Failed carries the
        // computer's own text.
        NightLog.SleepNow.Started -> "Сон идёт: память разбирается, чат работает как обычно"
        NightLog.SleepNow.Running -> "Сон уже идёт"
        NightLog.SleepNow.AlreadySlept -> "Этой ночью сон уже был — следующий будет ночью"
        is NightLog.SleepNow.Failed -> "Не получилось: ${r.text}"
    }

/** How the assistant uses its memory: the engine's state, recalling old talks, checking its errands. */
@Composable
private fun MemorySwitchesGroup(
    status: String?,
    recall: Boolean,
    onRecall: (Boolean) -> Unit,
    check: AssistantMemoryEngine.ActionCheck,
    onCheck: (AssistantMemoryEngine.ActionCheck) -> Unit,
) {
    // The engine status hint shows only when statusLine returned text.
    status?.let { Hint(it) }
    Group {
        // The subtitle follows the current value, so it changes the moment the switch is saved.
        SwitchRow(
            "Вспоминать старые разговоры",
            if (recall) "Ассистент сам находит нужное в прошлых разговорах" else "Только то, что в этом разговоре",
            recall, Icons.Outlined.History, onCheckedChange = onRecall,
        )
        RowDivider(true)
        PickerRow(
            "Проверка поручений",
            AssistantMemoryEngine.ActionCheck.entries.map { Option(it, it.title, it.subtitle) },
            check, check.subtitle, Icons.Outlined.Rule, tint = Hue.Blue,
        ) { onCheck(it) }
    }
}

/** The sheet an action of the memory page opens: the notebook of facts, or rules and open work. */
@Composable
fun AssistantActionSheet(client: HappierClient, a: Assistants.Assistant, action: AssistantAction, onDismiss: () -> Unit) {
    // Any other action dismisses right away through an effect, which resets sub to null without
    // showing anything.
    when (action) {
        AssistantAction.Memory -> MemoryNotebookSheet(client, a, onDismiss)
        AssistantAction.MemoryOverview -> MemoryOverviewSheet(client, a, onDismiss)
        else -> LaunchedEffect(action) { onDismiss() }
    }
}

/** The assistant's notebook: every fact it keeps, each to read, correct or delete. */
@Composable
private fun MemoryNotebookSheet(client: HappierClient, a: Assistants.Assistant, onDismiss: () -> Unit) {
    val machineId = a.session.machineId
    val dir = a.session.path
    // The engine and folder come from a.session as it was when the sheet opened, not from the live
    // sessions map.
    val engine = AssistantMemoryEngine.runningOf(a.session)
    val scope = rememberCoroutineScope()
    // Bumping round reloads the list. round and open go to the save and delete helpers, which work
    // with the list and the open fact.
    val round = remember { mutableIntStateOf(0) }
    val open = remember { mutableStateOf<AssistantMemory.Fact?>(null) }
    var facts by remember { mutableStateOf<List<AssistantMemory.Fact>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // The edit text resets to the fact's own text whenever a different fact is opened or the
    // editor is closed.
    var text by remember(open.value) { mutableStateOf(open.value?.text.orEmpty()) }
    LaunchedEffect(round.intValue) {
        // Without a machine id or folder, an error is shown and no load is tried.
        if (machineId == null || dir == null) { error = "неизвестна папка ассистента"; return@LaunchedEffect }
        runCatching { AssistantMemory.list(client, machineId, dir, engine.dir) }
            .onSuccess { facts = it; error = null }
            .onFailure { error = ErrorText.of(it, "компьютер не ответил") }
    }
    // Closing is blocked while a save or delete is running.
    AdaptiveSheet({ if (!busy) onDismiss() }) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 20.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            val column = this
            AppText("Блокнот фактов · ${a.name}", style = MaterialTheme.typography.titleLarge)
            error?.let { Notice(it, isError = true) }
            val fact = open.value
            val list = facts
            when {
                fact != null -> {
                    AppTextField(text, { text = it }, Modifier.fillMaxWidth(), minLines = 6)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        TextButton({ open.value = null }, enabled = !busy) { AppText("Назад") }
                        TextButton({
                            busy = true
                            // Whatever the helper returns becomes the shown error, and busy is
                            // cleared only after it finishes.
                            scope.launch { error = deleteMemory(column, client, machineId, dir, fact, engine, open, round); busy = false }
                        }, enabled = !busy) { AppText("Удалить", color = MaterialTheme.colorScheme.error) }
                        Button({
                            busy = true
                            // Saving is enabled only when the text differs from the stored fact.
                            scope.launch { error = saveMemoryText(column, client, machineId, fact, open, round, text); busy = false }
                        }, enabled = !busy && text != fact.text) { AppText("Сохранить") }
                    }
                }
                // The spinner shows only while the first load is pending. After a load error, only
                // the notice is shown.
                list == null -> if (error == null) CircularProgressIndicator(Modifier.size(24.dp))
                list.isEmpty() -> Hint("Пока пусто: ${a.name} запишет сюда то, что узнает о вас.")
                else -> Group {
                    list.forEachIndexed { i, f ->
                        if (i > 0) RowDivider(true)
                        // Tapping a fact opens it in the editor above and seeds the text field
                        // with its text.
                        NavRow(f.title, f.category) { open.value = f }
                    }
                }
            }
        }
    }
}
