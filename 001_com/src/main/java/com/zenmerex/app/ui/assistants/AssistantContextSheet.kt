@file:Suppress("FunctionName", "FunctionNaming")

package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.AssistantContext
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.ButtonKind
import com.zenmerex.app.ui.Group
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.PillButton
import kotlinx.coroutines.CoroutineScope
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.NavRow
import kotlinx.coroutines.delay
import androidx.compose.runtime.DisposableEffect
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.ui.EditValueRow
import com.zenmerex.app.ui.InfoRow
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.text.input.KeyboardType
import com.zenmerex.app.ui.AppTextField

/**
 * The assistant's context panel for [a], found by its avatar key; the panel draws the same in a
 * settings page ([embedded]) as on its own, and its close button calls [onBack].
 */
@Composable
fun AssistantContextSheet(client: HappierClient, a: Assistants.Assistant, onBack: () -> Unit, embedded: Boolean = false) {
    val settings = client.accountSettings.collectAsState()
    val known = remember(settings) { derivedStateOf { settings.value ?: JsonObject(emptyMap()) } }
    AssistantContextSheet(known, client.sessions.collectAsState(), client.machines.collectAsState(), client, Assistants.avatarKey(a.session), a.name, onBack)
}

/**
 * Edit surface for what the assistant knows about the selected machine, rendered as a panel.
 */
@Composable
private fun AssistantContextSheet(
    settingsState: State<JsonObject>,
    sessionsState: State<Map<String, SessionInfo>>,
    machinesState: State<Map<String, MachineInfo>>,
    client: HappierClient,
    key: String?,
    name: String,
    onClose: () -> Unit,
) {
    val settings by settingsState
    val sessions by sessionsState
    val machines by machinesState
    val scope = rememberCoroutineScope()
    val seeded = remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var draft by remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    var justSaved by remember { mutableStateOf(false) }

    // Validates the draft, writes it for this machine, then marks it as saved.
    suspend fun store(next: AssistantContext.Draft) {
        // Parsing validates the draft before anything is written. A Bad result throws its first
        // error message, which switch shows in the failure text.
        when (val p = AssistantContext.parse(next)) {
            is AssistantContext.Parsed.Ok -> {
                val entry = p.entry
                // A null key throws here. runCatching in switch catches it, so it surfaces as an
                // error message instead of crashing.
                client.setAssistantContext(key ?: error("Ассистент без компьютера"), entry)
            }
            is AssistantContext.Parsed.Bad -> throw IllegalArgumentException(p.errors.values.first())
        }
        // Reached only if the write returned without throwing, so a failed save leaves the draft
        // and the saved marker unchanged.
        draft = next
        justSaved = true
    }

    fun switch(next: AssistantContext.Draft) {
        // The previous error is cleared before the new attempt starts. Because runCatching
        // swallows the failure, saving is always reset afterwards.
        saving = true
        failed = null
        scope.launch {
            runCatching { store(next) }
                .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
            saving = false
        }
    }

    // Seed once, then only advance on our own write.
    LaunchedEffect(null) {
        // Emits each time seeded.value changes. The seed is adopted only right after our own save,
        // and only when the local draft is null or equal to it.
        snapshotFlow { seeded.value }.collect { s ->
            val mine = draft
            if (s != null && justSaved && (mine == null || s.equals(mine))) {
                draft = s; justSaved = false
            }
        }
    }
    // Restarts whenever the key or settings change. The draft is replaced only when the recomputed
    // seed differs from the last one, so an unchanged seed keeps local edits.
    LaunchedEffect(key, settings) {
        val fresh = AssistantContext.seed(key, settings)
        if (seeded.value != fresh) { seeded.value = fresh; draft = fresh; justSaved = false }
    }

    // Read once per composition so the button's enabled state and its click handler see the same
    // draft.
    val current = draft
    val touched = remember { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Description, null, tint = ZenmeRexUi.Accent, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("Что знает ассистент", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = ZenmeRexUi.Ink)
                Text(name, style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            if (justSaved) Text("сохранено", style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Accent2)
        }
        // Any edit clears the saved marker.
        ContextFields(touched, current, onChange = { draft = it; justSaved = false })
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onClose,
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, ZenmeRexUi.Hair),
                modifier = Modifier.cursorHover(ZenmeRexUi.Accent),
            ) { Text("Закрыть") }
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    current?.let { switch(it) }
                },
                enabled = !saving && current != null,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ZenmeRexUi.Accent, contentColor = Color(0xFF0B0A14)),
                modifier = Modifier.cursorAction(),
            ) {
                if (saving) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF0B0A14))
                } else {
                    Text("Сохранить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// Sheet body: context window, update and compaction groups, warnings,
// the reset/apply actions and the save status below them.
@Composable
private fun ColumnScope.AssistantContextSheetContent(
    claude: Boolean,
    modelWindow: Long?,
    session: SessionInfo,
    tokens: Long?,
    busy: Boolean,
    savingDelegate: MutableState<Boolean>,
    failedDelegate: MutableState<String?>,
    scope: CoroutineScope,
    client: HappierClient,
    key: String?,
    draftDelegate: MutableState<AssistantContext.Draft>,
    justSavedDelegate: MutableState<Boolean>,
    machineK: Long,
    applied: String,
    moreDelegate: MutableState<Boolean>,
    saved: AssistantContext.Entry,
) {
    Group(
        content = { ContextWindowContent(tokens, modelWindow) },
    )
    Group(
        title = "Обновление ZenmeRex",
        content = {
            UpdateGroupContent(busy, savingDelegate, failedDelegate, scope, client, key, draftDelegate, justSavedDelegate, machineK, applied)
        },
    )
    // The compaction group is shown only for Claude assistants.
    if (claude) Group(
        title = "Сжатие Claude",
        content = {
            CompactionGroupContent(busy, savingDelegate, failedDelegate, scope, client, key, draftDelegate, justSavedDelegate, modelWindow)
        },
    )

    // Computed once, before the warning branch, so the same value drives both the condition and
    // the remembered details action.
    val unreachable = AssistantContext.unreachableRefresh(draftDelegate.value, modelWindow)
    // Both warnings apply to Claude only; the compaction one takes precedence.
    if (claude && AssistantContext.noCompaction(draftDelegate.value)) {
        Notice(
            "Сжатие и обновление выключены",
            true,
            "Подробнее",
            onAction = remember(modelWindow) {
                { showCompactionDetails(modelWindow, moreDelegate) }
            },
        )
    } else if (claude && unreachable != null) {
        Notice(
            "Обновление не успеет сработать",
            true,
            "Подробнее",
            onAction = remember(unreachable) { { showUnreachableDetails(unreachable, moreDelegate) } },
        )
    }

    // This warning does not depend on Claude and can appear alongside either of the warnings
    // above.
    if (AssistantContext.runnerTooOld(session.runnerBuild)) Notice(
        "Ассистент на старой версии ZenmeRex",
        false,
        "Подробнее",
        onAction = remember(session) { { showRunnerTooOldDetails(session, moreDelegate) } },
    )
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Reset is offered only when idle, with a non-null key, and when the saved entry differs
        // from a default Entry(), since otherwise there is nothing to reset.
        PillButton(
            text = "Вернуть по умолчанию",
            modifier = Modifier.weight(1f),
            kind = ButtonKind.Secondary,
            enabled = !busy && key != null && saved != AssistantContext.Entry(),
            onClick = remember(savingDelegate, failedDelegate, scope, client, key, justSavedDelegate) {
                {
                    resetToDefaults(scope, savingDelegate, failedDelegate, client, key, justSavedDelegate)
                }
            },
        )
        // "Apply now" appears only when a restart action is provided; without it the reset button
        // is the only weighted child and takes the full row.
        LocalAssistantRestart.current?.let { restart ->
            PillButton("Применить сейчас", onClick = remember(restart) { { restart() } }, modifier = Modifier.weight(1f), enabled = !busy)
        }
    }
    // The hint switches to the saved wording once a save has succeeded.
    AppText(
        if (justSavedDelegate.value) {
            "Сохранено — применится при следующем запуске или по «Применить сейчас»."
        } else {
            "Изменения применятся при следующем запуске ассистента."
        },
        Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Shown only while a failure message is set.
    failedDelegate.value?.let { AppText("Не получилось: $it", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
}

/** Compact summary row that opens a sheet for editing, validating and saving the draft. */
@Composable
private fun CompactRow(
    draft: AssistantContext.Draft,
    modelWindow: Long?,
    onSave: suspend (AssistantContext.Draft) -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    // Short confirmation shown in the row; it clears itself after three seconds.
    var said by remember { mutableStateOf<String?>(null) }
    // Keyed on the message, so a new one cancels the pending delay and restarts the three seconds.
    LaunchedEffect(said) {
        if (said != null) {
            delay(3_000L)
            said = null
        }
    }

    // The row summarises the compaction settings and opens the sheet.
    val pc = draft.pct.takeIf { it.isNotBlank() }?.let { "При $it\u00a0%" }
    // Lowercase when it follows the percent part: pct "80" and windowK "128" give "При 80 % · окно
    // 128 тыс."; the window alone gives "Окно 128 тыс.".
    val wc = draft.windowK.takeIf { it.isNotBlank() }
        ?.let { "${if (draft.pct.isBlank()) "Окно" else "окно"} $it тыс." }
    val shown = listOfNotNull(pc, wc).joinToString(" · ").ifEmpty { "По умолчанию" }

    NavRow(
        title = "Когда сжимать",
        subtitle = said,
        value = shown,
        onClick = { open = true },
    )

    // The state below lives only while the sheet is open; closing forgets it, so each opening
    // starts from the current draft.
    if (!open) return

    // Edit the fields in local state.
    var pct by remember { mutableStateOf(draft.pct) }
    var window by remember { mutableStateOf(draft.windowK) }
    var busy by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Validation, the form and saving all use this trimmed copy.
    val next = draft.copy(pct = pct.trim(), windowK = window.trim())
    val errors = (AssistantContext.parse(next) as? AssistantContext.Parsed.Bad)?.errors
        ?: emptyMap()
    // Dismissing is ignored while a save is in progress.
    val dismiss = remember { { if (!busy) open = false } }
    val dirty = next != draft
    AdaptiveSheet(onDismiss = dismiss, interactionLocked = dirty) {
        SheetScaffold(
            title = "Когда сжимать",
            primaryLabel = "Сохранить",
            primaryEnabled = errors.isEmpty(),
            busyPrimary = busy,
            error = failed,
            onPrimary = {
                busy = true
                failed = null
                scope.launch {
                    runCatching { onSave(next) }
                        .onSuccess { said = "Настройки сохранены"; open = false }
                        .onFailure { failed = "Не удалось сохранить: ${it.message}" }
                    // Runs after either outcome, so the button leaves its busy state on failure
                    // too.
                    busy = false
                }
            },
            onClose = { if (!busy) open = false },
        ) {
            AssistantContextForm(
                draft = next,
                errors = errors,
                modelWindow = modelWindow,
                onDraftChange = { d ->
                    pct = d.pct
                    window = d.windowK
                },
            )
        }
    }
}

// Opens the session unless a loaded preview transcript is already there; the dispose hook
// undoes it only when this effect did open it.
@Composable
private fun OpenSessionEffect(client: HappierClient, session: SessionInfo) {
    DisposableEffect(client, session) {
        // The flag is computed once per effect run, so a transcript that loads later cannot make
        // onDispose close a session this run never opened.
        val preview = client.isPreview() && client.transcript(session.id).value.loaded
        if (!preview) client.openSession(session.id)
        onDispose { if (!preview) client.closeSession(session.id) }
    }
}

@Composable
private fun MoreButton(moreState: MutableState<String>, label: @Composable () -> Unit) {
    TextButton(
        onClick = { setMore(moreState = moreState, s = null) },
    ) { label() }
}

@Composable
private fun MoreText(text: String) {
    AppText(text)
}

@Composable
private fun AssistantTitle(a: Assistants.Assistant) {
    AssistantSheetTitle(a, tDetail(a.name))
}

private fun tDetail(name: String): String = "Контекст · $name"

@Composable
private fun ColumnScope.SizeRows(tokens: Long?, modelWindow: Long?) {
    InfoRow(
        label = "Размер сейчас",
        value = AssistantContext.sizeText(tokens, modelWindow),
    )
    // The divider and window row appear only when the model window is known.
    if (modelWindow != null) {
        RowDivider()
        InfoRow(label = "Окно модели", value = AssistantContext.tokensText(modelWindow))
    }
}

@Composable
private fun ColumnScope.RefreshSection(
    busy: Boolean,
    savingState: MutableState<Set<Assistants.ContextField>>,
    failedState: MutableState<Map<Assistants.ContextField, String>>,
    scope: CoroutineScope,
    client: HappierClient,
    key: String,
    draftState: MutableState<AssistantContext.Draft>,
    justSavedState: MutableState<Boolean>,
    machineK: Long,
    applied: String?,
) {
    // Disabled while busy, so a second toggle cannot start before the current save settles. The
    // pending draft copies only refreshOn, which keeps refreshK when refresh is switched off.
    SwitchRow(
        label = "Обновлять разговор",
        sub = "Когда он станет длинным",
        checked = draftValue(draftState = draftState).refreshOn,
        enabled = !busy,
        onChange = { enabled ->
            switch(
                scope = scope,
                savingState = savingState,
                failedState = failedState,
                client = client,
                id = key,
                draftState = draftState,
                justSavedState = justSavedState,
                pending = draftValue(draftState = draftState).copy(refreshOn = enabled),
            )
        },
    )
    // The threshold row appears only while the draft has refresh on. Turning it off hides the row
    // but keeps the typed value.
    if (draftValue(draftState = draftState).refreshOn) {
        // A blank value means the machine default. With machineK = 400, "" shows "Как на
        // компьютере · 400 тыс." and "250" shows "250 тыс.". errorOf parses the whole draft with
        // the candidate swapped in and reports only the RefreshTokens error. It gives null when
        // the parse is not Bad.
        EditValueRow(
            label = "Когда обновлять",
            value = draftValue(draftState = draftState).refreshK,
            saveAction = { next: String ->
                saveContextField(
                    client = client,
                    id = key,
                    field = Assistants.ContextField.RefreshTokens,
                    pending = draftValue(draftState = draftState).copy(refreshK = next),
                    justSaved = justSavedState,
                )
            },
            valueText = remember(machineK) {
                { v: String ->
                    if (v.isBlank()) "Как на компьютере · ${machineK} тыс."
                    else "$v тыс."
                }
            },
            inputPlaceholder = "",
            errorOf = remember(draftState) {
                { v: String ->
                    (
                        AssistantContext.parse(
                            prev = draftValue(draftState = draftState).copy(refreshK = v),
                        ) as? AssistantContext.Parsed.Bad
                        )?.errors?.get(
                        AssistantContext.Field.RefreshTokens,
                    )
                }
            },
            unit = "Тысяч токенов",
            numeric = true,
            helper = "От 100 до 1000. Пусто — как на компьютере ассистента.",
        )
    }
    // The applied value appears only while refresh is on and a value is present.
    if (draftValue(draftState = draftState).refreshOn && applied != null) {
        RowDivider()
        InfoRow(
            label = "На самом деле",
            value = applied,
        )
    }
}

@Composable
internal fun SummaryPreviewDialog(
    assistantName: String,
    summary: String,
    onDismiss: () -> Unit
) {
    // Dismissing outside the dialog and tapping the close text both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Text("Закрыть", modifier = Modifier.clickable { onDismiss() })
        },
        title = {
            Text("Саммари для $assistantName")
        },
        text = {
            val scroll = rememberScrollState()
            Box(modifier = Modifier.fillMaxWidth().verticalScroll(scroll)) {
                // The summary scrolls inside the dialog body, so long text stays reachable.
                AppText(summary, style = MaterialTheme.typography.bodyMedium)
            }
        }
    )
}


/** Short token count label, e.g. "8k tok.". */
private fun tokenLabel(n: Long): String =
    if (n >= 1_000_000L) "${(n / 1_000_000)}M tok."
    else if (n >= 1_000L) "${(n / 1_000)}k tok."
    else "$n tok."

/** The refresh settings as edited so far. */
private fun draftValue(draftState: MutableState<AssistantContext.Draft>): AssistantContext.Draft = draftState.value
