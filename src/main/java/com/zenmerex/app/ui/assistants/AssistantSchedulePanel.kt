/*
 * Shows an assistant session's schedules in a panel: its automations, their recent runs, nightly
 * sleep time and timed messages still waiting to go out. ScheduleContent fetches everything
 * through HappierClient and passes it to the stateless ScheduleView, which draws the groups and
 * the detail sheet of a tapped automation. Each user action runs as a coroutine and then
 * increments a reload counter, and that counter restarts the loading effect. State is shared
 * through remembered holders: the reload counter, error and notice text, the automation being
 * edited, which swaps in AutomationEditor, and the id whose detail sheet is open. The side-sheet
 * variant wraps the same content in a surface that closes when dragged to the right.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.ScheduledRow
import com.zenmerex.app.ui.theme.HapBlack
import com.zenmerex.app.ui.theme.HapInk
import com.zenmerex.app.ui.theme.HapInkDim
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import com.zenmerex.app.core.assistants.AssistantSleepTime
import com.zenmerex.app.core.model.AgentKind
import com.zenmerex.app.ui.automations.AutomationEditor
import com.zenmerex.app.ui.automations.EditTarget
import com.zenmerex.app.ui.chat.scheduledRowText
import com.zenmerex.app.ui.chat.scheduledStatus
import com.zenmerex.app.ui.Dialog
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.automirrored.outlined.EventNote
import androidx.compose.material.icons.outlined.EventRepeat
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.WbSunny
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AdaptiveSheet
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.min
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.ui.automations.Repeat
import com.zenmerex.app.ui.automations.ScheduleForm
import com.zenmerex.app.ui.Hue
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.BoxWithConstraints
import com.zenmerex.app.ui.automations.AutomationPrefill
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.ColumnScope
import com.zenmerex.app.ui.automations.describeNextRun
import com.zenmerex.app.ui.automations.describeSchedule
import com.zenmerex.app.ui.chat.DetailButtons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Bedtime
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.ItemRow
import com.zenmerex.app.ui.JournalEntry
import com.zenmerex.app.ui.JournalRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.Switch

// Dimmed backdrop plus a panel that slides in from the end edge listing the waiting schedule rows.
@Composable
fun BoxScope.AssistantSchedulePanel(
    client: HappierClient,
    session: SessionInfo,
    open: Boolean,
    waiting: List<ScheduledRow>? = null,
    onClose: () -> Unit,
) {
    // The scrim and the panel below share the same open flag, so they appear and leave together; a
    // tap anywhere on the scrim closes the panel, and indication = null suppresses the ripple.
    AnimatedVisibility(visible = open, enter = fadeIn(), exit = fadeOut()) {
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = onClose,
                ),
        )
    }
    // An offset lambda returning the full width starts the panel one width to the right, so it
    // slides in from the right edge where CenterEnd aligns it.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier.align(Alignment.CenterEnd),
        enter = slideInHorizontally { it },
        exit = slideOutHorizontally { it },
    ) {
        // The first padding comes before clip, so the 90dp start gap stays transparent and the
        // scrim shows through it. The empty clickable at the end claims taps inside the panel, so
        // they do not reach the scrim drawn beneath it and close the panel.
        Column(
            Modifier
                .fillMaxHeight()
                .padding(top = 96.dp, bottom = 100.dp, start = 90.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 28.dp, bottomStart = 28.dp))
                .background(HapBlack)
                .padding(horizontal = 18.dp, vertical = 20.dp)
                .windowInsetsPadding(WindowInsets.navigationBars)
                .clickable(
                    indication = null,
                    interactionSource = remember { MutableInteractionSource() },
                    onClick = {},
                ),
        ) {
            Text("近期的定时", color = HapInk, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(16.dp))
            // Remembered across recompositions and starting at 0; it is only written while rows
            // are present, and the footer below reads it.
            var scheduledCount by remember { mutableIntStateOf(0) }
            // A null list and an empty list both lead to the placeholder text.
            val hasWaiting = !waiting.isNullOrEmpty()
            if (hasWaiting) {
                // The non-null assertion is covered by the isNullOrEmpty check just above.
                val rows = waiting!!
                scheduledCount = rows.size
                // Rows are read-only here: each card is shown without its actions.
                rows.forEach { r ->
                    com.zenmerex.app.ui.chat.ScheduledCard(ScheduledRow(r.localId, r.text, r.status, r.isError))
                }
            } else {
                // The placeholder replaces the cards when no rows were passed.
                Text("暂无定时", color = HapInkDim, fontSize = 13.sp)
            }
            Spacer(Modifier.height(12.dp))
            Text(
                text = "你已预约 $scheduledCount 个未来卡片。",
                color = HapInkDim,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        }
    }
}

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
    // The scope is bound to this composable, so action coroutines started through act end when it
    // leaves the composition.
    val scope = rememberCoroutineScope()
    // This is the key of the loading effect below; every increment reruns the whole fetch.
    var reload by remember { mutableIntStateOf(0) }
    // null means "not loaded yet", and scheduleItems shows a loading row for it. An empty list
    // means loaded with nothing found.
    var automations by remember { mutableStateOf<List<HappierClient.Automation>?>(null) }
    var runs by remember { mutableStateOf<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var notice by remember { mutableStateOf<String?>(null) }
    // Keyed on notice, so each new message restarts the 6-second timer. Clearing the message to
    // null restarts the effect once more, and that run does nothing.
    LaunchedEffect(notice) {
        if (notice != null) { delay(6_000); notice = null }
    }
    var editing by remember { mutableStateOf<EditTarget?>(null) }
    // Входящие, назначенные этой сессии.
    val scheduled by client.scheduled(session.id).collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Runs once on entry and again after every reload increment, and any exception goes to error.
    // If the first fetch fails, automations stays null, so the loading row remains beside the
    // error.
    LaunchedEffect(reload) {
        try {
            // Only automations whose existingSessionId equals this session's id are kept.
            val list = client.listAutomations(); val mine = list.filter { it.existingSessionId == session.id }
            automations = mine
            // The caller is told the count of this session's automations, not the count of the
            // whole account.
            onCount(mine.size)
            // История: последние прогоны своих автоматизаций.
            val now = System.currentTimeMillis(); val list2 = mutableListOf<Pair<HappierClient.Automation, HappierClient.AutomationRun>>()
            // A failed run fetch for one automation becomes an empty list, so one bad automation
            // does not abort the load. Each remaining run is paired with its automation.
            for (a in mine) { SchedulePanel.past(try { client.automationRuns(a.id) } catch (_: Throwable) { emptyList() }, now).forEach { list2 += a to it } }
            // Newest first by start time, capped at 8: three automations with five runs each give
            // 15 pairs, and the 8 most recent survive.
            runs = list2.sortedByDescending { it.second.startedAt }.take(8)
            client.refreshScheduled(session.id)  // входящие, назначенные сессии
            // The error is cleared only after every step above has succeeded.
            error = null
        } catch (e: Throwable) { error = e.message ?: "Не удалось загрузить расписания" }
    }
    // On success a reload follows, so the lists show the server's new state. On failure only the
    // error text is set and no reload happens.
    val act: (suspend () -> Unit) -> Unit = { block ->
        scope.launch {
            try { block(); reload++ } catch (e: Throwable) { error = e.message }
        }
    }
    // Outside inline mode the editor takes the whole content. Inline, it opens in a full-screen
    // dialog over the list. In both cases the second callback (save) closes the editor and
    // reloads, while the first only closes it.
    editing?.let { target ->
        if (!inline) {
            AutomationEditor(
                client,
                target,
                { editing = null },
                { editing = null; reload++ },
            )
            // Returning here skips ScheduleView entirely while the editor is shown.
            return
        }
        Dialog(onDismissRequest = { editing = null }, properties = fullScreenDialogProperties()) {
            AutomationEditor(client, target, { editing = null }, { editing = null; reload++ })
        }
    }
    // A list supplied by the caller wins, even an empty one. Otherwise rows come from the
    // session's scheduled flow: only "scheduled" and "failed" items are kept, earliest delivery
    // first, and their cancel and send-now actions go through act so the list reloads afterwards.
    val rows: List<ScheduledRow> = waiting
        ?: scheduled.filter { it.status == "scheduled" || it.status == "failed" }
            .sortedBy { it.deliverAt }
            .map { s ->
                ScheduledRow(
                    localId = s.localId,
                    text = scheduledRowText(s),
                    status = scheduledStatus(s.deliverAt, s.failureCode, trigger = s.trigger, attempt = s.resumeAttempts),
                    isError = s.status == "failed",
                    onCancel = { act { client.deleteScheduled(session.id, s.localId) } },
                    onSendNow = { act { client.dispatchScheduled(session.id, s.localId) } },
                )
            }
    // The night summary is built from the sleep start in account settings only for claude
    // sessions; for any other agent it is null and the "Ночью" group is hidden.
    ScheduleView(
        title = session.title,
        automations = automations,
        runs = runs,
        waiting = rows,
        error = error,
        onClose = onClose,
        onToggle = { a, on -> act { client.setAutomationEnabled(a.id, on) } },
        onRunNow = { a -> act { client.runAutomationNow(a.id); notice = "Запущено вручную" } },
        onDelete = { a -> act { client.deleteAutomation(a.id) } },
        onEdit = { a -> editing = EditTarget(a) },
        onAdd = { editing = EditTarget(session = session) },
        notice = notice,
        inline = inline,
        night = if (session.agent == AgentKind.claude)
            AssistantSleepTime.summary(AssistantSleepTime.start(settings)) else null,
        onNight = onNight,
    )
}

/**
 * Draws the schedule screen from the values passed in. The only state it keeps is the id of the
 * automation whose detail sheet is open; every change goes back through the callbacks.
 */
@Composable
fun ScheduleView(
    title: String,
    automations: List<HappierClient.Automation>?,
    runs: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>,
    waiting: List<ScheduledRow>,
    error: String?,
    onClose: () -> Unit,
    onToggle: (HappierClient.Automation, Boolean) -> Unit,
    onRunNow: (HappierClient.Automation) -> Unit,
    onDelete: (HappierClient.Automation) -> Unit,
    onEdit: (HappierClient.Automation) -> Unit,
    onAdd: () -> Unit,
    notice: String? = null,
    /** Начать с открытого детального листа. */
    startViewingId: String? = null,
    /** Без собственного top bar и прокрутки — для встраивания. */
    inline: Boolean = false,
    /** Подпись для раздела «Ночью» (если задана). */
    night: String? = null,
    onNight: (() -> Unit)? = null,
) {
    // startViewingId is read only on the first composition; remember has no key, so later values
    // are ignored.
    val viewing = remember { mutableStateOf(startViewingId) }
    var openId by viewing
    // The sheet shows only while the id matches a loaded automation, so it stays hidden while the
    // list is null or after the automation has gone. Each sheet action clears the id after calling
    // out, which closes the sheet.
    automations?.firstOrNull { it.id == openId }?.let { auto ->
        ScheduleDetailSheet(
            automation = auto,
            assistantTitle = title,
            onDismiss = { openId = null },
            onRunNow = { onRunNow(auto); openId = null },
            onEdit = { onEdit(auto); openId = null },
            onDelete = { onDelete(auto); openId = null },
        )
    }

    // Inline, the host provides scrolling and insets, so only the width is filled. Standalone, the
    // column fills the screen, clears the status bar and scrolls.
    val contentModifier = if (inline) Modifier.fillMaxWidth() else Modifier
        .fillMaxSize()
        .statusBarsPadding()
        .verticalScroll(rememberScrollState())
        .padding(16.dp)
    Column(modifier = contentModifier, verticalArrangement = Arrangement.spacedBy(if (inline) 6.dp else 16.dp)) {
        // The title row with its close button appears only when not embedded.
        if (!inline) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    AppText("Запланировано", style = MaterialTheme.typography.titleLarge)
                    AppText("С ассистентом «$title»", style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                IconButton(onClick = onClose) { Icon(Icons.Filled.Close, contentDescription = "Назад") }
            }
        }
        // An error is drawn above a transient notice when both are present.
        error?.let { Notice(it, true) }
        notice?.let { Hint(it) }

        // The automations group is always drawn, whether it holds the loading row, the empty row
        // or the list.
        Group {
            scheduleItems(automations, onAdd, onToggle, viewing)
        }

        if (night != null) {
            Group(title = "Ночью") {
                nightRow(onNight, night)
            }
        }

        // The timed-messages group is hidden when no rows are waiting.
        if (waiting.isNotEmpty()) {
            Group(title = "Сообщения на время") {
                waitingCards(waiting)
            }
        }

        // The journal appears only once at least one run has been loaded.
        if (runs.isNotEmpty()) {
            Group {
                runsJournal(runs)
            }
        }
    }
}

// Side sheet of the schedule panel; dragging it to the right and letting go closes it.
@Composable
private fun BoxWithConstraintsScope.schedulePanelSheet(
    onClose: () -> Unit,
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledItem>
) {
    // Accumulated rightward drag in pixels for the current gesture.
    val dragged = remember { mutableFloatStateOf(0f) }
    // The width is the smaller of 92% of the available width and 420dp: a 360dp screen gives
    // 331.2dp, a 600dp screen gives 420dp.
    Surface(
        modifier = Modifier
            .fillMaxHeight()
            .width(min(maxWidth * 0.92f, 420.dp))
            .draggable(
                state = rememberDraggableState { dx -> onDragDelta(dragged, dx) },
                orientation = Orientation.Horizontal,
                onDragStopped = {
                    if (readDragged(dragged) > 90f) {
                        onClose()
                    }
                    updateDragged(dragged, 0f)
                },
            ),
        shape = RoundedCornerShape(topStart = 24.dp, bottomStart = 24.dp),
        color = MaterialTheme.colorScheme.background,
        tonalElevation = 6.dp,
        shadowElevation = 12.dp,
    ) {
        schedulePanelContent(client, session, waiting, onClose)
    }
}

// Drag distance never goes below zero, so only rightward drags count.
private fun onDragDelta(dragged: MutableFloatState, it: Float) {
    // Clamping keeps the total at zero or above: at 10, a delta of −30 gives 0 rather than −20, so
    // dragging left first does not delay a later close.
    updateDragged(dragged, (readDragged(dragged) + it).coerceAtLeast(0f))
}

/**
 * Picks the icon and tint for an automation row from the repeat form parsed out of its schedule.
 * Daily and weekday schedules share the sun icon, and cron shares their amber tint. Because the
 * when is an expression, every Repeat value must have a branch here.
 */
private fun scheduleLook(s: HappierClient.Schedule): Pair<ImageVector, Hue> {
    val form = ScheduleForm.from(s)
    return when (form.repeat) {
        Repeat.Daily, Repeat.Weekdays -> Icons.Outlined.WbSunny to Hue.Amber
        Repeat.Weekly -> Icons.AutoMirrored.Outlined.EventNote to Hue.Violet
        Repeat.Hours -> Icons.Outlined.Schedule to Hue.Blue
        Repeat.Manual -> Icons.Outlined.PlayArrow to Hue.Grey
        Repeat.Cron -> Icons.Outlined.EventRepeat to Hue.Amber
    }
}

/**
 * This and the functions below are plain read and write wrappers over Compose state holders; a
 * write through them triggers recomposition just as a direct assignment would.
 */
private fun updateDragged(v: MutableFloatState, f: Float) { v.floatValue = f }

private fun readDragged(v: MutableFloatState): Float = v.floatValue

/**
 * Used with readReload to increment the reload counter, which reruns the loading effect keyed on
 * it.
 */
private fun updateReload(v: MutableIntState, f: Int) { v.intValue = f }

private fun readReload(v: MutableIntState): Int = v.intValue

private fun updateAutomations(v: MutableState<List<HappierClient.Automation>>, f: List<HappierClient.Automation>) { v.value = f }

private fun readAutomations(v: MutableState<List<HappierClient.Automation>>): List<HappierClient.Automation> = v.value

private fun updateRuns(v: MutableState<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>, f: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>) { v.value = f }

private fun readRuns(v: MutableState<List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>>): List<Pair<HappierClient.Automation, HappierClient.AutomationRun>> = v.value

private fun updateError(v: MutableState<String>, f: String) { v.value = f }

private fun readError(v: MutableState<String>): String = v.value

private fun updateNotice(v: MutableState<String>, f: String) { v.value = f }

private fun readNotice(v: MutableState<String>): String = v.value

private fun updateEditing(v: MutableState<EditTarget>, f: EditTarget) { v.value = f }

private fun readEditing(v: MutableState<EditTarget>): EditTarget = v.value

private fun readScheduled(v: State<List<ScheduledItem>>): List<ScheduledItem> = v.value

private fun readSettings(v: State<JsonObject>): JsonObject = v.value

private fun updateAsking(v: MutableState<Boolean>, f: Boolean) { v.value = f }

private fun readAsking(v: MutableState<Boolean>): Boolean = v.value

private fun updateViewingId(v: MutableState<String>, f: String) { v.value = f }

private fun readViewingId(v: MutableState<String>): String = v.value

/**
 * Returns its argument unchanged; as a slide offset lambda that means a full width, so the content
 * starts or ends fully off-screen.
 */
private fun enterOffset(it: Int): Int = it

private fun exitOffset(it: Int): Int = it

/**
 * A full-size scrim at alpha 0.32 whose tap calls onClose without a ripple.
 */
@Composable
private fun AnimatedVisibilityScope.panelScrim(onClose: () -> Unit) { Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.32f))
            .clickable(
                interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                indication = null,
                onClick = onClose,
            ),
    ) }

/**
 * The status here is built from delivery time and failure code only, with no trigger or attempt
 * count. The list is always non-null, so ScheduleContent never falls back to its own flow; an
 * empty list simply hides the timed-messages group.
 */
@Composable
private fun schedulePanelContent(
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledItem>,
    onClose: () -> Unit
) {
    ScheduleContent(client, session, waiting.map { ScheduledRow(it.localId, scheduledRowText(it), scheduledStatus(it.deliverAt, it.failureCode), it.status == "failed") }, onClose)
}

@Composable
private fun AnimatedVisibilityScope.assistantSchedulePanelContent(
    onClose: () -> Unit,
    client: HappierClient,
    session: SessionInfo,
    waiting: List<ScheduledItem>,
) {
    BoxWithConstraints {
        // The sheet reads the available size from the BoxWithConstraints scope.
        schedulePanelSheet(onClose, client, session, waiting)
    }
}

/**
 * Does the same as the act lambda in ScheduleContent, but with the error and reload holders passed
 * in explicitly.
 */
private fun launchScheduleAction(
    scope: CoroutineScope,
    errorState: MutableState<String?>,
    reloadState: MutableIntState,
    block: suspend () -> Unit,
) {
    scope.launch { scheduleActBlock(block, errorState, reloadState) }
}

/**
 * Both callbacks are remembered without keys, so their identity stays stable across
 * recompositions. Saving clears the edit target first and then increments the reload counter.
 */
@Composable
private fun ScheduleEditorSlot(
    client: HappierClient,
    target: EditTarget,
    editingState: MutableState<EditTarget?>,
    reloadState: MutableIntState,
) {
    AutomationEditor(
        client = client,
        target = target,
        onClose = remember { { setScheduleEditing(editingState, null) } },
        onSaved = remember { { setScheduleEditing(editingState, null); updateReload(reloadState, readReload(reloadState) + 1) } },
    )
}

private fun scheduleToggleAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    automation: HappierClient.Automation,
    enabled: Boolean,
) {
    act { scheduleToggleAutomation(client, automation, enabled) }
}

/**
 * The notice is set only if runAutomationNow returns without throwing; act then reloads.
 */
private fun scheduleRunWithNoticeAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    noticeState: MutableState<String?>,
    automation: HappierClient.Automation,
) {
    act { scheduleRunWithNotice(client, automation, noticeState) }
}

private fun scheduleRunNowAction(
    act: (suspend () -> Unit) -> Unit,
    client: HappierClient,
    automation: HappierClient.Automation,
) {
    act { scheduleRunNow(client, automation) }
}

/**
 * Editing an existing automation uses an empty prefill.
 */
private fun scheduleEditAction(editingState: MutableState<EditTarget?>, automation: HappierClient.Automation) {
    setScheduleEditing(editingState, EditTarget(automation, AutomationPrefill(), null))
}

/**
 * A new automation is prefilled with two empty strings followed by this session's id, machine,
 * path and agent, so it is tied to the current chat.
 */
private fun scheduleNewAction(session: SessionInfo, editingState: MutableState<EditTarget?>) {
    setScheduleEditing(
        editingState,
        EditTarget(
            null,
            AutomationPrefill(
                "",
                "",
                session.id,
                session.machineId,
                session.path,
                session.agent,
            ),
            null,
        ),
    )
}

/**
 * Closes the confirmation before deleting. remember is keyed on onDelete, so a new delete callback
 * is picked up.
 */
@Composable
private fun ScheduleDeleteButton(onDelete: () -> Unit, askingState: MutableState<Boolean>) {
    TextButton(
        onClick = remember(onDelete) { { setDetailAsking(askingState, false); onDelete() } },
    ) {
        AppText("Удалить")
    }
}

/**
 * The sheet of one automation of the assistant [assistantTitle]: what it says, where, how often
 * and when next, with edit, run now and delete (after a confirmation).
 */
@Composable
private fun ScheduleDetailSheet(
    automation: HappierClient.Automation,
    assistantTitle: String,
    onDismiss: () -> Unit,
    onRunNow: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
) {
    // The delete-confirmation flag, shared by the sheet's delete button (sets it) and both dialog
    // buttons (clear it).
    val asking = remember { mutableStateOf(false) }
    // The dialog is composed alongside the sheet rather than in place of it.
    if (asking.value) AlertDialog(
        onDismissRequest = { setDetailAsking(asking, false) },
        text = { ScheduleDeleteMessage(automation) },
        confirmButton = { ScheduleDeleteButton(onDelete, asking) },
        dismissButton = { ScheduleCancelButton(asking) },
    )
    AdaptiveSheet(onDismiss) { ScheduleDetailSheetContent(automation, onEdit, onRunNow, assistantTitle, asking) }
}

/** Opens or closes the delete confirmation of the automation sheet. */
private fun setDetailAsking(askingState: MutableState<Boolean>, asking: Boolean) {
    askingState.value = asking
}

@Composable
private fun ScheduleCancelButton(askingState: MutableState<Boolean>) {
    // Only closes the dialog; nothing is deleted.
    TextButton(onClick = remember { { setDetailAsking(askingState, false) } }) {
        AppText("Отмена")
    }
}

@Composable
private fun ScheduleDeleteMessage(automation: HappierClient.Automation) {
    AppText("Удалить «${automation.name}»?")
}

@Composable
private fun ColumnScope.ScheduleDetailSheetContent(
  a: HappierClient.Automation,
  onEdit: () -> Unit,
  onRunNow: () -> Unit,
  chatTitle: String,
  asking: MutableState<Boolean>,
) {
  Column(
    modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 20.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    AppText(a.name, style = MaterialTheme.typography.titleLarge)
    Column(
      modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // A null or blank prompt leaves out the text line entirely.
      a.prompt?.takeIf { it.isNotBlank() }?.let { DetailLine("Текст", it) }
      // Last segment of the working directory, shown after the chat title.
      val where = a.directory
        ?.trimEnd('/', '\\')
        ?.substringAfterLast('/')
        ?.substringAfterLast('\\')
        ?.takeIf { it.isNotBlank() }
        ?.let { " · $it" }
        .orEmpty()
      // Trace for "/home/u/proj/": the trailing slash is trimmed and the last segment gives " ·
      // proj"; "C:\work\app" gives " · app"; a null directory or "/" leaves nothing after the
      // title.
      DetailLine("Где", "В чате с ассистентом «$chatTitle»$where")
      DetailLine("Повтор", describeSchedule(a.schedule))
      // A paused automation shows the pause label whatever its next run time.
      val whenText = if (a.enabled) {
        val next = describeNextRun(a.nextRunAt)
        if (next != null) "Следующий запуск: $next" else "Следующий запуск не назначен"
      } else "На паузе"
      DetailLine("Когда", whenText)
    }
    // Delete does not act directly; it only raises the confirmation dialog.
    DetailButtons(
      "Редактировать" to onEdit,
      "Запустить сейчас" to onRunNow,
      "Удалить" to remember { { asking.value = true } },
    )
  }
}

/**
 * This helper and the next two clear the open id before calling out, so the detail sheet closes
 * before the action runs.
 */
private fun scheduleViewRunNow(onRunNow: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onRunNow(a)
}

private fun scheduleViewEdit(onEdit: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onEdit(a)
}

private fun scheduleViewDelete(onDelete: (HappierClient.Automation) -> Unit, a: HappierClient.Automation, viewingId: MutableState<String?>) {
  viewingId.value = null
  onDelete(a)
}

private fun scheduleViewToggle(onToggle: (HappierClient.Automation, Boolean) -> Unit, a: HappierClient.Automation, on: Boolean) = onToggle(a, on)

@Composable
private fun ColumnScope.scheduleItems(
    list: List<HappierClient.Automation>?,
    onAdd: () -> Unit,
    onToggle: (HappierClient.Automation, Boolean) -> Unit,
    viewingId: MutableState<String?>,
) {
    // A null list gives a loading row, an empty list gives the prompt to ask the assistant or add
    // one, and otherwise there is one row per automation.
    when {
        list == null -> ItemRow("Загружаю…", icon = Icons.Outlined.EventRepeat, tint = Hue.Amber)
        list.isEmpty() -> ItemRow(
            "Пока нет",
            "Попросите ассистента: «напоминай мне каждый вечер…» — или добавьте сами",
            Icons.Outlined.EventRepeat, tint = Hue.Amber,
        )
        else -> list.forEach { a ->
            val tail = if (a.enabled) describeNextRun(a.nextRunAt)?.let { " · следующий $it" } ?: ""
                       else " · на паузе"
            val (icon, hue) = scheduleLook(a.schedule)
            // The schedule text has its first letter lowercased so it reads on after the name. The
            // switch toggles the automation without opening it, and a tap on the row stores its id
            // to open the detail sheet.
            ItemRow(
                a.name, describeSchedule(a.schedule).replaceFirstChar { it.lowercase() } + tail,
                icon, tint = hue,
                trailing = { Switch(a.enabled, remember(onToggle, a) { { on: Boolean -> onToggle(a, on) } }) },
                onClick = remember(a) { { viewingId.value = a.id } },
            )
        }
    }
    // The add row always follows the list, whichever of the three states above is shown.
    ActionRow("Добавить расписание", Icons.Outlined.Add, onClick = onAdd)
}

@Composable
private fun ColumnScope.nightRow(onNight: (() -> Unit)?, night: String) {
    // With a handler the row navigates to the sleep settings; without one it is a static row that
    // only points to where the time is set.
    if (onNight != null) NavRow(
        title = "Сон и обновление памяти",
        subtitle = "Каждую ночь: $night · одно время для всех ассистентов",
        icon = Icons.Outlined.Bedtime, tint = Hue.Blue, onClick = onNight,
    ) else ItemRow(
        "Сон и обновление памяти",
        "Каждую ночь: $night · время — в «Сон»",
        Icons.Outlined.Bedtime, tint = Hue.Blue,
    )
}

@Composable
private fun ColumnScope.waitingCards(waiting: List<com.zenmerex.app.ui.chat.ScheduledRow>) {
    waiting.forEach { com.zenmerex.app.ui.chat.ScheduledCard(it) }
}

@Composable
private fun ColumnScope.runsJournal(runs: List<Pair<HappierClient.Automation, HappierClient.AutomationRun>>) {
    // Each entry line joins the run day, a state mark and the lateness text, skipping nulls, so a
    // successful on-time run shows only its day. A failed run adds at most the first 60 characters
    // of its error, and any unknown state is shown as its raw value.
    JournalRow(
        entries = runs.map { (a, r) ->
            val late = SchedulePanel.lateText(r.scheduledAt, r.startedAt)
            val mark = when (r.state) {
                "succeeded" -> null
                "failed" -> "не получилось" + (r.errorMessage?.let { ": ${it.take(60)}" } ?: "")
                "queued", "claimed" -> "ждёт компьютер"
                "running" -> "идёт"
                "cancelled" -> "отменено"
                else -> r.state
            }
            JournalEntry(a.name, listOfNotNull(SchedulePanel.runDay(r.scheduledAt), mark, late).joinToString(" · "))
        },
        title = "Последние срабатывания",
        sheetTitle = "Последние срабатывания",
    )
}

/**
 * A dimmed small label above its value, used for each line of the detail sheet.
 */
@Composable
internal fun DetailLine(label: String, value: String) {
    Column {
        AppText(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        AppText(value, style = MaterialTheme.typography.bodyLarge)
    }
}

/** Runs [block]; success reloads the lists, a failure shows its message in [errorState]. */
private suspend fun scheduleActBlock(block: suspend () -> Unit, errorState: MutableState<String?>, reloadState: MutableIntState) {
    try { block(); updateReload(reloadState, readReload(reloadState) + 1) } catch (e: Throwable) { errorState.value = e.message }
}

/**
 * A null target closes the editor.
 */
private fun setScheduleEditing(editingState: MutableState<EditTarget?>, target: EditTarget?) { editingState.value = target }

private suspend fun scheduleToggleAutomation(client: HappierClient, automation: HappierClient.Automation, enabled: Boolean) {
    client.setAutomationEnabled(automation.id, enabled)
}

/**
 * The notice is written only after the run request has returned.
 */
private suspend fun scheduleRunWithNotice(client: HappierClient, automation: HappierClient.Automation, noticeState: MutableState<String?>) {
    client.runAutomationNow(automation.id)
    noticeState.value = "Запущено вручную"
}

private suspend fun scheduleRunNow(client: HappierClient, automation: HappierClient.Automation) {
    client.runAutomationNow(automation.id)
}
