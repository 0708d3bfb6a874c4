/*
 * Shows and edits the context settings of one assistant: when its conversation is refreshed and
 * when it is compacted. The entry is keyed by the assistant's avatar key. The public entry turns
 * the client's flows into Compose State and hands them to a private sheet. That sheet keeps a
 * draft seeded from account settings by AssistantContext.seed, and ContextFields changes the draft
 * only through copies. Save parses the draft and writes it in a coroutine, with the saving, failed
 * and justSaved flags driving the header and the buttons. The rest of the file holds small
 * helpers: a summary dialog, a session open/close effect, size rows, theme colours and hover
 * modifiers.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import com.zenmerex.app.ui.AppTextField

/**
 * The assistant's context panel for [a], found by its avatar key; in a settings page ([embedded])
 * the page scrolls it, on its own it scrolls itself, and its close button calls [onBack].
 */
@Composable
fun AssistantContextSheet(client: HappierClient, a: Assistants.Assistant, onBack: () -> Unit, embedded: Boolean = false) {
    // The settings flow may hold null before anything has loaded.
    val settings = client.accountSettings.collectAsState()
    // A null value is read as an empty object, so the sheet always gets a JsonObject. Keying
    // remember on the State object keeps the same derived state across recompositions.
    val known = remember(settings) { derivedStateOf { settings.value ?: JsonObject(emptyMap()) } }
    // Sessions and machines are passed along as State rather than values, so only readers
    // recompose when they change.
    AssistantContextSheet(known, client.sessions.collectAsState(), client.machines.collectAsState(), client, Assistants.avatarKey(a.session), a.name, onBack, embedded)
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
    embedded: Boolean,
) {
    val settings by settingsState
    val sessions by sessionsState
    val machines by machinesState
    val scope = rememberCoroutineScope()
    // Holds the last value produced by AssistantContext.seed. Comparing against it tells a real
    // change in settings apart from a recomposition.
    val seeded = remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var draft by remember { mutableStateOf<AssistantContext.Draft?>(null) }
    var saving by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf<String?>(null) }
    // True from a successful write until the next edit or re-seed. It drives the "сохранено"
    // label.
    var justSaved by remember { mutableStateOf(false) }

    // Validates the draft, writes it for this machine, then marks it as saved.
    suspend fun store(next: AssistantContext.Draft) {
        // Invalid drafts never reach the client. A Bad result throws its first field error, which
        // switch then shows as the failure text.
        when (val p = AssistantContext.parse(next)) {
            is AssistantContext.Parsed.Ok -> {
                val entry = p.entry
                // With no key the write fails with an error() message instead of going out under a
                // null key.
                client.setAssistantContext(key ?: error("Ассистент без компьютера"), entry)
            }
            is AssistantContext.Parsed.Bad -> throw IllegalArgumentException(p.errors.values.first())
        }
        // These steps run only after the write returns without throwing, so a failed save leaves
        // justSaved false.
        draft = next
        justSaved = true
    }

    fun switch(next: AssistantContext.Draft) {
        // The flags are set before the coroutine starts, so the Save button disables on this same
        // frame and a second tap cannot start another write.
        saving = true
        failed = null
        scope.launch {
            runCatching { store(next) }
                .onFailure { failed = ErrorText.of(it, "нет связи с сервером") }
            // This runs after runCatching whether the save worked or not, so the spinner always
            // ends.
            saving = false
        }
    }

    // Seed once, then only advance on our own write.
    LaunchedEffect(null) {
        // Adopts a new seed only while a save has just happened and the local draft is absent or
        // equal to it. In every other case the collector leaves the draft alone.
        snapshotFlow { seeded.value }.collect { s ->
            val mine = draft
            if (s != null && justSaved && (mine == null || s.equals(mine))) {
                draft = s; justSaved = false
            }
        }
    }
    // Runs again whenever the key or the settings change.
    LaunchedEffect(key, settings) {
        val fresh = AssistantContext.seed(key, settings)
        // A seed that differs from the previous one replaces the draft and discards unsaved edits.
        // For example, a refreshK edited to "50" is lost if the settings arrive and seed "80". An
        // equal seed leaves edits untouched.
        if (seeded.value != fresh) { seeded.value = fresh; draft = fresh; justSaved = false }
    }

    val current = draft
    // Only the edit lambda in ContextFields writes this, always setting it to true. Until then no
    // validation errors are shown.
    val touched = remember { mutableStateOf(false) }

    // When embedded, the host page scrolls. Adding verticalScroll here as well would nest two
    // scrolls in the same direction.
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 14.dp).let { if (embedded) it else it.verticalScroll(rememberScrollState()) },
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Description, null, tint = ZenmeRexUi.Accent, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text("Что знает ассистент", style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold), color = ZenmeRexUi.Ink)
                Text(name, style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Faint, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Edits and re-seeds clear justSaved, so this label disappears as soon as the draft
            // differs from what was written.
            if (justSaved) Text("сохранено", style = MaterialTheme.typography.labelMedium, color = ZenmeRexUi.Accent2)
        }
        // Any edit clears justSaved, which hides the saved label.
        ContextFields(touched, current, onChange = { draft = it; justSaved = false })
        failed?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OutlinedButton(
                onClick = onClose,
                shape = RoundedCornerShape(12.dp),
                border = androidx.compose.foundation.BorderStroke(1.dp, ZenmeRexUi.Hair),
                modifier = Modifier.cursorHover(ZenmeRexUi.Accent),
            ) { Text("Закрыть") }
            Spacer(Modifier.weight(1f))
            // The button stays enabled even when the draft has field errors. Those errors surface
            // through store's exception as the failure text.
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
                    // The spinner replaces the label without changing the button's colours, so the
                    // button keeps its look while disabled.
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color(0xFF0B0A14))
                } else {
                    Text("Сохранить", fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

// Opens the session unless a loaded preview transcript is already there; the dispose hook
// undoes it only when this effect did open it.
@Composable
private fun OpenSessionEffect(client: HappierClient, session: SessionInfo) {
    // A change of client or session first disposes the old effect, closing its session if it
    // opened one, and then opens the new one.
    DisposableEffect(client, session) {
        // The decision is taken once and captured, so onDispose mirrors exactly what this effect
        // did.
        val preview = client.isPreview() && client.transcript(session.id).value.loaded
        if (!preview) client.openSession(session.id)
        onDispose { if (!preview) client.closeSession(session.id) }
    }
}

/**
 * A plain wrapper over AppText with its default style.
 */
@Composable
private fun MoreText(text: String) {
    AppText(text)
}

/**
 * The title reads "Контекст · " followed by the assistant's name.
 */
@Composable
private fun AssistantTitle(a: Assistants.Assistant) {
    AssistantSheetTitle(a, tDetail(a.name))
}

private fun tDetail(name: String): String = "Контекст · $name"

/**
 * Tokens and window may be null, and AssistantContext.sizeText formats both cases.
 */
@Composable
private fun ColumnScope.SizeRows(tokens: Long?, modelWindow: Long?) {
    InfoRow(
        label = "Размер сейчас",
        value = AssistantContext.sizeText(tokens, modelWindow),
    )
    // The window row and its divider appear only when the model window is known.
    if (modelWindow != null) {
        RowDivider()
        InfoRow(label = "Окно модели", value = AssistantContext.tokensText(modelWindow))
    }
}

@Composable
internal fun SummaryPreviewDialog(
    assistantName: String,
    summary: String,
    onDismiss: () -> Unit
) {
    // Back or an outside tap call onDismiss, and so does tapping the "Закрыть" text. The text is
    // made clickable here instead of using a button.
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
                // The box scrolls, so a summary longer than the dialog stays readable.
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

/** The panel's colours, taken from the app theme. */
private object ZenmeRexUi {
    val Accent: Color @Composable get() = MaterialTheme.colorScheme.primary
    val Accent2: Color @Composable get() = MaterialTheme.colorScheme.tertiary
    val Ink: Color @Composable get() = MaterialTheme.colorScheme.onSurface
    val Faint: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
    val Hair: Color @Composable get() = MaterialTheme.colorScheme.outlineVariant
}

/** A hand cursor over the control, and an [accent] outline while the pointer is on it. */
@Composable
private fun Modifier.cursorHover(accent: Color): Modifier {
    // The interaction source is remembered, so hover state survives recomposition.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    // The outline is added only while hovered, and its 12dp corners match the buttons' shapes.
    return hoverable(source).pointerHoverIcon(PointerIcon.Hand)
        .then(if (hovered) Modifier.border(1.dp, accent, RoundedCornerShape(12.dp)) else Modifier)
}

/** A hand cursor over an action. */
private fun Modifier.cursorAction(): Modifier = pointerHoverIcon(PointerIcon.Hand)

/**
 * The form of the panel: the refresh and compaction switches, each with its numbers in thousands
 * or percent. Once anything was edited ([touched]), each number shows what [AssistantContext.parse]
 * finds wrong with it. With no [draft] (no assistant computer) there is nothing to edit.
 */
@Composable
private fun ContextFields(touched: MutableState<Boolean>, draft: AssistantContext.Draft?, onChange: (AssistantContext.Draft) -> Unit) {
    // With a null draft the form shows only this message and returns early.
    if (draft == null) {
        Text("У ассистента нет компьютера — настраивать нечего.", color = ZenmeRexUi.Faint)
        return
    }
    // A Parsed.Ok result maps to an empty error map. A Bad result gives one message per field,
    // looked up below by AssistantContext.Field.
    val errors = if (!touched.value) emptyMap() else (AssistantContext.parse(draft) as? AssistantContext.Parsed.Bad)?.errors.orEmpty()
    // Marks the form as touched before forwarding the edit, so errors show from the first change
    // on.
    val edit = { next: AssistantContext.Draft -> touched.value = true; onChange(next) }
    SwitchRow(title = "Обновлять разговор", subtitle = "Когда он станет длинным", checked = draft.refreshOn, onCheckedChange = { edit(draft.copy(refreshOn = it)) })
    // Turning the switch off only hides the field. draft.copy keeps refreshK, so turning it back
    // on restores the number.
    if (draft.refreshOn) ContextNumber("Когда обновлять, тысяч токенов", draft.refreshK, errors[AssistantContext.Field.RefreshTokens]) { edit(draft.copy(refreshK = it)) }
    SwitchRow(title = "Сжимать разговор", subtitle = "Claude сжимает его сам", checked = draft.compactOn, onCheckedChange = { edit(draft.copy(compactOn = it)) })
    // The percent and window fields appear together and only while compaction is on. Their values
    // are kept in the draft while hidden.
    if (draft.compactOn) {
        ContextNumber("При заполнении окна, %", draft.pct, errors[AssistantContext.Field.CompactPct]) { edit(draft.copy(pct = it)) }
        ContextNumber("Окно, тысяч токенов", draft.windowK, errors[AssistantContext.Field.CompactWindow]) { edit(draft.copy(windowK = it)) }
    }
}

/** One number of the form; blank keeps the computer's default. */
@Composable
private fun ContextNumber(label: String, value: String, error: String?, onValue: (String) -> Unit) {
    // Non-digits are dropped on input: "12a3" becomes "123", and "1,5" becomes "15". A blank value
    // stays allowed and shows the placeholder.
    AppTextField(
        value = value,
        onValueChange = { v -> onValue(v.filter(Char::isDigit)) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text("как на компьютере") },
        supportingText = error?.let { { Text(it) } },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}
