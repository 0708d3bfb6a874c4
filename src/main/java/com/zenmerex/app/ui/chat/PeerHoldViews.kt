/*
 * Shows peer holds, which are messages from another chat held until the owner accepts or denies
 * them, and lets the owner choose which chats and assistants are trusted. PeerHoldItem reads the
 * shared PeerHoldUiState maps (busy flags and status pairs keyed by hold.key), works out the
 * sender and possible trust, and passes plain values and callbacks to the stateless PeerHoldCard.
 * A tap runs decide, which sets the busy flag, launches the network calls on the item's coroutine
 * scope and writes the result back into those maps. The trust sheet builds candidates with
 * peerTrustCandidates, edits a local snapshot list of chosen trusts through rows and chips, and
 * only persists that list when Save runs onSave.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.assistants.AssistantGroups
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.ui.Group
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import com.zenmerex.app.ui.AdaptiveSheet
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.peers.setChatPeerTrust
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.navigationBarsPadding
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider

/**
 * Connects one hold to the shared UI state: the card shows a status from ui.status if there is
 * one, and otherwise shows buttons whose callbacks call decide with this hold, session and client.
 */
@Composable
fun PeerHoldItem(
    client: HappierClient,
    session: SessionInfo,
    hold: PeerHolds.Hold,
    sessions: Map<String, SessionInfo>,
    ui: PeerHoldUiState,
    onOpenSession: (String) -> Unit,
) {
    // Coroutines launched by decide run in this scope, so they are cancelled when the item leaves
    // composition.
    val scope = rememberCoroutineScope()
    val sender = PeerHolds.senderName(hold, sessions)
    val senderSession = hold.senderSessionId?.let { sessions[it] }
    // A null trust means this sender cannot be added to the trusted list, so the card hides the
    // accept-and-trust link.
    val trust = PeerHolds.trustFor(hold, senderSession, sender)
    // ui.status holds pairs of text and an error flag. If there is no entry but the hold's
    // decision is already "approve", a fixed accepted text is shown instead, which also hides the
    // buttons. Any other decision with no entry leaves message null, so the buttons appear.
    val message = ui.status[hold.key]?.first
        ?: if (hold.decision == "approve") {
            "Принято — сообщение уйдёт, когда вы решите по остальным сообщениям этого чата"
        } else null
    val messageIsError = ui.status[hold.key]?.second == true
    val isBusy = ui.busy[hold.key] == true
    // Each callback is remembered against every value it captures, so the card gets a stable
    // lambda until one of them changes.
    val onAccept = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, true) } }
    val onDeny = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, false) } }
    val onAcceptAndTrust = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, true, true) } }
    // Null when the sender's session is not in sessions; the card header is then not clickable.
    val onOpenSender = senderSession?.let { s -> remember(onOpenSession, s) { { onOpenSession(s.id) } } }

    PeerHoldCard(
        hold = hold,
        sender = sender,
        canTrust = trust != null,
        busy = isBusy,
        status = message,
        statusIsError = messageIsError,
        onAccept = onAccept,
        onDeny = onDeny,
        onAcceptAndTrust = onAcceptAndTrust,
        onOpenSender = onOpenSender,
    )
}

/**
 * Stateless apart from the expand toggle. A non-null status replaces the whole button area, and
 * busy disables the buttons and the trust link without hiding them.
 */
@Composable
fun PeerHoldCard(
    hold: PeerHolds.Hold,
    sender: String,
    canTrust: Boolean,
    busy: Boolean,
    status: String?,
    statusIsError: Boolean,
    onAccept: () -> Unit,
    onDeny: () -> Unit,
    onAcceptAndTrust: () -> Unit,
    onOpenSender: (() -> Unit)?,
) {
    // Keyed on hold.key so the expanded state resets when the card is reused for a different hold.
    var expanded by remember(hold.key) { mutableStateOf(false) }
    val full = hold.text?.trim().orEmpty()
    val first = PeerHolds.firstLine(full)
    // Set when the trimmed text differs from what PeerHolds.firstLine returns, including the case
    // where it returns null for non-empty text. Only then is the expand link shown.
    val truncated = full.isNotEmpty() && full != first

    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.primaryContainer,
    ) {
        Column(modifier = Modifier.padding(12.dp)) {
            val headerModifier = if (onOpenSender != null) Modifier.clickable { onOpenSender() } else Modifier
            Row(modifier = headerModifier) {
                Text(
                    text = "✉ $sender",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            if (full.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                // Collapsed shows only the first line, or an empty string when it is null, capped
                // at 6 lines. Expanded shows the full trimmed text with no limit.
                Text(
                    text = if (expanded) full else first ?: "",
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = if (expanded) Int.MAX_VALUE else 6,
                )
                if (truncated) {
                    Text(
                        text = if (expanded) "Свернуть" else "Развернуть",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.clickable { expanded = !expanded }.padding(top = 4.dp),
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // While any status is set (success or error), the accept and deny buttons are not
            // drawn.
            if (status != null) {
                Text(
                    text = status,
                    style = MaterialTheme.typography.labelMedium,
                    color = if (statusIsError) MaterialTheme.colorScheme.onErrorContainer else MaterialTheme.colorScheme.onPrimaryContainer,
                )
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Both buttons are disabled while the decision is in flight, and the accept
                    // label turns into an ellipsis.
                    Button(onClick = onAccept, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text(if (busy) "…" else "Принять")
                    }
                    OutlinedButton(onClick = onDeny, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("Отказать")
                    }
                }
                // removePrefix only strips a leading "@" from the sender name; other names are
                // shown as they are.
                if (canTrust) {
                    Text(
                        text = "Принять и доверять ${sender.removePrefix("@")}",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.fillMaxWidth().clickable(enabled = !busy) { onAcceptAndTrust() },
                    )
                }
                Text(
                    text = "Пришло от удалённого агента. Ответьте знаком в строке ниже \u2014 " +
                        "или, прямо здесь:",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.7f),
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = 2.dp),
                )
            }
        }
    }
}

/**
 * Lists trust candidates for recipient, with assistant groups first and then single chats. The
 * recipient itself and sessions that are not the user's own chats are never offered.
 */
fun peerTrustCandidates(
    recipient: SessionInfo,
    sessions: Map<String, SessionInfo>,
    machines: Map<String, MachineInfo> = emptyMap(),
): List<PeerTrustCandidate> {
    // This shared pool feeds both lists below, so the recipient exclusion and the own-chat filter
    // apply to both.
    val all = sessions.values
        .filter { it.id != recipient.id && Assistants.isOwnChat(it) }
    // Each element carries a session. Example for the grouping below: two copies at the same path
    // titled "A" and "B" on hosts X and Y become one candidate titled "A, B" with subtitle "X · Y
    // · все чаты". Titles and hosts are deduplicated with distinct, and the first copy's path
    // becomes the trust folder.
    val allAssistants = Assistants.list(all)
    // Имя компьютера, на котором работает ассистент.
    fun where(s: SessionInfo) =
        AssistantGroups.machineTitle(s.machineId, { machineHost(machines, it) }, allAssistants)
    // Ассистенты — группой по пути: доверие выдаётся по path, поэтому
    // копии в одной папке объединяются в одного кандидата.
    val assistants = allAssistants
        .groupBy { PeerHolds.Trust(folder = it.session.path).id }.values
        .map { copies ->
            PeerTrustCandidate(
                trust = PeerHolds.Trust(folder = copies.first().session.path,
                    name = copies.map { it.session.title }.distinct().joinToString(", ")),
                title = copies.map { it.session.title }.distinct().joinToString(", "),
                subtitle = "${copies.map { where(it.session) }.distinct().joinToString(" · ")} · все чаты",
                assistant = true,
            )
        }
    // Обычные чаты этой машины вне архива — выбираются по одному, свежие сначала.
    val regular = all
        .filter { it.machineId == recipient.machineId && !it.inArchive && !Assistants.isAssistant(it) }
        .sortedByDescending { it.lastActivityAt }
        .map { s -> PeerTrustCandidate(PeerHolds.Trust(sessionId = s.id, name = s.title),
            s.title, s.path, false) }
    // Single chats are limited to the recipient's machine, outside the archive, not assistants,
    // and ordered newest activity first.
    return assistants + regular
}

/** Краткое описание списка доверенных отправителей. */
fun peerTrustSummary(entries: List<PeerHolds.Trust>): String =
    if (entries.isEmpty()) "Ни от кого" else
        if (entries.size <= 2) entries.joinToString(", ") { it.label() }
        else "${entries.size} отправителя"

/** Группа настроек «Сообщения от других чатов». */
@Composable
fun PeerTrustGroup(summary: String, onOpen: () -> Unit) {
    // Settings entry that shows the summary text and calls onOpen when the row is tapped.
    Group(
        title = "Сообщения от других чатов",
        description = "Выбранные ваши чаты могут передавать поручения с правами этого чата",
    ) { trustGroupRow(summary = summary, onOpen = onOpen) }
}

/**
 * Wraps PeerTrustSheet for one chat. The preselected list is read from the session, and saving
 * rewrites the session metadata with PeerHolds.withTrust.
 */
@Composable
fun ChatPeerTrustSheet(
    client: HappierClient,
    session: SessionInfo,
    sessions: Map<String, SessionInfo>,
    onDismiss: () -> Unit,
) {
    // collectAsState recomposes when the machine map changes, which also recomputes the candidates
    // through the remember keys below.
    val machines by client.machines.collectAsState()
    // onSave is remembered per client and session, so the sheet keeps one save lambda for a given
    // chat.
    PeerTrustSheet(
        title = "Принимать без подтверждения от…",
        footer = "Выберите ваших ассистентов с любого компьютера или чаты этого компьютера. Их поручения принимаются с правами получателя. Для остальных сохраняются ограничения отправителя; Claude Code может придержать сообщение до вашего решения.",
        selected = PeerHolds.chatTrust(session),
        candidates = remember(sessions, session.id, machines) {
            // Recomputed only when sessions, the chat id or machines change, not on every
            // recomposition.
            peerTrustCandidates(session, sessions, machines)
        },
        onSave = remember<suspend (List<PeerHolds.Trust>) -> Unit>(client, session) {
            { trust -> client.updateMetadata(session.id) { meta -> PeerHolds.withTrust(meta, trust) } }
        },
        onDismiss = onDismiss,
    )
}

/**
 * Edits a local copy of the trusted list and hands it to onSave only when Save is pressed. Cancel
 * and dismiss drop the edits.
 */
@Composable
fun PeerTrustSheet(
    title: String,
    footer: String,
    selected: List<PeerHolds.Trust>,
    candidates: List<PeerTrustCandidate>,
    onSave: suspend (List<PeerHolds.Trust>) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Filled once from selected when the sheet first composes. Later changes to selected do not
    // reach this list while the sheet stays open.
    val chosen = remember { mutableStateListOf<PeerHolds.Trust>().apply { addAll(selected) } }
    val saving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Trusted entries that are no longer among the candidates stay listed so they can still be removed.
    val missing = selected
        .filter { selectedTrust -> candidates.none { candidate -> candidate.trust.id == selectedTrust.id } }
        .map { trust ->
            PeerTrustCandidate(
                trust,
                trust.name ?: "чат",
                "Сейчас нет в списке чатов",
                trust.folder != null,
            )
        }
    // The missing entries never share an id with a candidate, because of how they are filtered, so
    // combining the two lists keeps LazyColumn keys apart within that pair.
    AdaptiveSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            // Chips remove by list equality, while rows toggle by id. Both work because the chip
            // passes the exact object stored in chosen.
            if (chosen.isNotEmpty()) {
                HoldScopeChips(
                    trusts = chosen,
                    onRemove = { trust -> chosen.remove(trust) },
                )
            }
            // The empty text shows only when there are neither live candidates nor stale trusted
            // entries.
            if (candidates.isEmpty() && missing.isEmpty()) {
                Text(
                    "В этом подключении ещё нет сессий.",
                    modifier = Modifier.padding(bottom = 12.dp),
                )
            }
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 360.dp)
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows are keyed by trust.id, so selection state follows the entry and not its
                // position.
                items(candidates + missing, key = { it.trust.id }) { candidate ->
                    PeerTrustCandidateRow(candidate, chosen)
                }
            }
            Text(
                footer,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 12.dp),
            )
            // Holds the last save failure until the next save attempt clears it.
            error.value?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = onDismiss) { Text("Отмена") }
                Spacer(Modifier.width(8.dp))
                // Disabled while saving, so a second tap cannot start an overlapping save.
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // runCatching catches every Throwable from onSave. A failure with no
                            // message shows an empty string, and only success closes the sheet.
                            // saving is reset afterwards in either case.
                            runCatching { onSave(chosen.toList()) }
                                .onFailure { error.value = it.message.orEmpty() }
                                .onSuccess { onDismiss() }
                            saving.value = false
                        }
                    },
                ) { Text("Сохранить") }
            }
        }
    }
}

/**
 * Карточка удержанного сообщения другого чата (peer hold) и ответ владельца на неё.
 */

private fun peerHoldCardExpanded(expandedDelegate: MutableState<Boolean>): Boolean {
    // Reads MutableState.value through a local delegated variable.
    var expanded: Boolean by expandedDelegate
    return expanded
}

private fun peerHoldCardSetExpanded(expandedDelegate: MutableState<Boolean>, value: Boolean) {
    // Assigning the delegated variable writes MutableState.value, which triggers recomposition for
    // anything reading it.
    var expanded: Boolean by expandedDelegate
    expanded = value
}

/** Послать ответ владельца. Ошибку показываем, не теряя кнопок: можно повторить. При [alsoTrust]
 * сначала перевыпускаем чат-доверие с ЭТИМ отправителем: один тап = решение + «всегда доверять». */
private fun decide(
    ui: PeerHoldUiState,
    hold: PeerHolds.Hold,
    scope: CoroutineScope,
    trust: PeerHolds.Trust?,
    client: HappierClient,
    session: SessionInfo,
    approve: Boolean,
    alsoTrust: Boolean = false,
) {
    // Set synchronously before launching, so the card disables its buttons on the next frame.
    // Clearing the old status lets a retry start without a previous error showing.
    ui.busy[hold.key] = true
    ui.status.remove(hold.key)
    scope.launch {
        try {
            // The new trusted list is the chat's current list plus this sender. If saving it
            // fails, an error status is recorded but the accept or deny decision is still sent.
            if (alsoTrust && trust != null) {
                try {
                    client.setChatPeerTrust(session.id, PeerHolds.chatTrust(session) + trust)
                } catch (t: Throwable) {
                    ui.status[hold.key] = (
                        "Не удалось запомнить отправителя: ${ErrorText.of(t)}"
                    ) to true
                    // Продолжаем к решению.
                }
            }
            // Ok with waiting sets a text saying the decision waits for the chat's other held
            // messages. Ok without waiting writes nothing, so an earlier trust error can remain
            // visible. Failed stores its text as an error.
            when (val r = client.decidePeerHold(session.id, hold.key, approve)) {
                is PeerHolds.Answer.Ok -> if (r.waiting) {
                    ui.status[hold.key] = (
                        if (approve) {
                            "Принято — сообщение уйдёт, когда вы решите по остальным " +
                                "сообщениям этого чата"
                        } else {
                            "Отклонено — Claude Code откажет, когда вы решите по остальным " +
                                "сообщениям этого чата"
                        }
                        ) to false
                }
                is PeerHolds.Answer.Failed -> ui.status[hold.key] = r.text to true
            }
        } finally {
            // Runs on success, failure or cancellation, so the card never stays stuck in the busy
            // state.
            ui.busy.remove(hold.key)
        }
    }
}

private fun chatPeerTrustSheetMachines(
    machinesDelegate: State<Map<String, MachineInfo>>,
): Map<String, MachineInfo> {
    // Reads State.value through a read-only delegate.
    val machines: Map<String, MachineInfo> by machinesDelegate
    return machines
}

private fun peerTrustSheetSaving(savingDelegate: MutableState<Boolean>): Boolean {
    // Delegated read of the saving flag.
    var saving: Boolean by savingDelegate
    return saving
}

private fun peerTrustSheetSetSaving(savingDelegate: MutableState<Boolean>, value: Boolean) {
    // Delegated write of the saving flag.
    var saving: Boolean by savingDelegate
    saving = value
}

private fun peerTrustSheetError(errorDelegate: MutableState<String>): String {
    // Delegated read of a non-null error string.
    var error: String by errorDelegate
    return error
}

private fun peerTrustSheetSetError(errorDelegate: MutableState<String>, value: String) {
    // Delegated write of a non-null error string.
    var error: String by errorDelegate
    error = value
}

private fun toggle(chosen: SnapshotStateList<PeerHolds.Trust>, t: PeerHolds.Trust) {
    // Matches by id, not equality. A trust with the same id but a different name is treated as
    // already chosen and is removed. Otherwise t is appended at the end.
    val i = chosen.indexOfFirst { it.id == t.id }
    if (i >= 0) chosen.removeAt(i) else chosen.add(t)
}

/**
 * Label for an accept button: a 16 dp spinner in the onPrimary colour while busy, otherwise the
 * text.
 */
@Composable
private fun RowScope.peerHoldCardButton(busy: Boolean) {
    // Пока ответ отправляется — индикатор вместо подписи.
    if (busy) {
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else AppText("Принять")
}

/**
 * Returns null when the id has no machine entry or that machine has no host.
 */
private fun machineHost(machines: Map<String, MachineInfo>, id: String): String? = machines[id]?.host
/**
 * Falls back to a generic "чат" label when the trust has no name.
 */
private fun PeerHolds.Trust.label(): String = name ?: "чат"
/**
 * A single navigation row showing the summary, used as the content of PeerTrustGroup.
 */
@Composable
private fun ColumnScope.trustGroupRow(
    summary: String,
    onOpen: () -> Unit,
) {
    // Tapping anywhere on the row calls onOpen.
    NavRow(title = "Принимать без подтверждения от…", value = summary, onClick = onOpen)
}
/**
 * Draws assistant candidates with a divider between rows but not before the first. A row is
 * selected when chosen holds a trust with the same id.
 */
@Composable
private fun ColumnScope.assistantRows(
    assistants: List<PeerTrustCandidate>,
    chosen: SnapshotStateList<PeerHolds.Trust>,
) {
    assistants.forEachIndexed { idx, c ->
        if (idx > 0) RowDivider()
        // onClick is remembered per candidate only, so it keeps the chosen list captured when it
        // was first created.
        ChoiceRow(title = c.title, subtitle = c.subtitle, selected = chosen.any { it.id == c.trust.id }, onClick = remember(c) { { toggle(chosen, c.trust) } })
    }
}
/**
 * Same row layout as the assistant rows, inside a column capped at 360 dp that scrolls on its own.
 */
@Composable
private fun ColumnScope.chatRows(
    chats: List<PeerTrustCandidate>,
    chosen: SnapshotStateList<PeerHolds.Trust>,
) {
    Column(
        Modifier
            .heightIn(max = 360.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        chats.forEachIndexed { idx, c ->
            if (idx > 0) RowDivider()
            // Selection is checked by id against chosen on every recomposition, so toggles
            // elsewhere are reflected here.
            ChoiceRow(title = c.title, subtitle = c.subtitle, selected = chosen.any { it.id == c.trust.id }, onClick = remember(c) { { toggle(chosen, c.trust) } })
        }
    }
}
// Marks the sheet as saving, clears the error and saves the chosen trusts in the background.
private fun saveAndDismiss(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onSave: suspend (List<PeerHolds.Trust>) -> Unit,
    chosen: List<PeerHolds.Trust>,
    onDismiss: () -> Unit,
) {
    // saving is raised and the old error cleared before the coroutine starts.
    saving.value = true
    error.value = null
    scope.launch {
        try {
            // onDismiss runs only after onSave returns normally. If onSave throws, the sheet stays
            // open.
            onSave(chosen)
            onDismiss()
        } catch (e: Exception) {
            // Catches Exception only. A null message falls back to a fixed text, and saving is
            // reset in finally either way.
            error.value = runCatching { e.message }.getOrNull() ?: "Не удалось сохранить"
        } finally {
            saving.value = false
        }
    }
}

/** The senders already trusted, each with a cross that takes it off the list. */
@Composable
private fun HoldScopeChips(trusts: List<PeerHolds.Trust>, onRemove: (PeerHolds.Trust) -> Unit) {
    // Chips wrap onto new lines with 6 dp gaps. Each one is drawn as selected, and tapping any
    // part of it removes that trust.
    FlowRow(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        trusts.forEach { t ->
            InputChip(
                selected = true,
                onClick = { onRemove(t) },
                label = { AppText(t.label()) },
                trailingIcon = { Icon(Icons.Outlined.Close, "Убрать", Modifier.size(16.dp)) },
            )
        }
    }
}

/** One chat or assistant that may be trusted; a tap adds it to [chosen] or takes it off. */
@Composable
private fun PeerTrustCandidateRow(candidate: PeerTrustCandidate, chosen: SnapshotStateList<PeerHolds.Trust>) {
    // Selection is checked by trust id, and a tap toggles by id through toggle.
    ChoiceRow(
        title = candidate.title,
        subtitle = candidate.subtitle,
        selected = chosen.any { it.id == candidate.trust.id },
        onClick = { toggle(chosen, candidate.trust) },
    )
}
