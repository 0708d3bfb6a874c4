/*
 * Builds the forward sheet: a searchable list of the client's chats where several can be picked,
 * plus a comment, options and a button that hands all picked chats to one ForwardMany batch.
 * ForwardMany owns the per-chat Sending and Done states the rows display. The sheet keeps the
 * picked set, the summary and the error in remembered state and updates them from the batch's
 * onFinished callback. Three composition locals supply the default forwarder, the new-chat creator
 * and whether creation is allowed. NewRecipient is the inline form for a computer and folder.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.Notice
import com.zenmerex.app.ui.Option
import com.zenmerex.app.ui.PickerRow
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.sessions.AgentAvatar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends one forward to one chat: (chat id, what, comment, options) → outcome. */
typealias Forwarder = suspend (String, ForwardRef, String, ForwardOptions) -> ForwardOutcome

/** The shell's forwarder into any chat; null where nothing provides one. */
val LocalForwarder = staticCompositionLocalOf<Forwarder?> { null }

/** Creates a new chat on a computer's folder (machine id, path) → its session id; null where none. */
val LocalRecipientCreator = staticCompositionLocalOf<(suspend (String, String) -> String)?> { null }

/** Whether new recipient chats may be created right now. */
val LocalRecipientAuthorization = staticCompositionLocalOf<() -> Boolean> { { true } }

/**
 * Picks chats and forwards [ref] to each of them at once, with an optional comment; each chat's
 * outcome shows beside it. [source] (the chat forwarded from) is not offered. [send] forwards to
 * one chat ([LocalForwarder] when not given). [onSent] gets the summary once every chat answered;
 * the sheet stays open after a failure so the failed chats can be tried again.
 *
 * [gifts] lists the chats with people first. [fromShare] is a share from outside: its files go
 * as they are (no sender or caption options), [onPrepareUploads] prepares a copy of them per
 * chat before sending, and [onEnsureDmChat] can make a new chat on a computer's folder to send to.
 */
@Composable
fun ForwardSheet(
    client: HappierClient,
    source: String?,
    ref: ForwardRef,
    onDismiss: () -> Unit,
    scope: CoroutineScope,
    onSent: (ForwardMany.Result) -> Unit = {},
    gifts: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    send: Forwarder? = null,
    comment: String = "",
    fromShare: Boolean = false,
    onEnsureDmChat: (suspend (String, String) -> String)? = null,
    onPrepareUploads: (suspend (Int) -> Unit)? = null,
) {
    // An explicit send or creator wins over the composition local; with neither, forwarder is null
    // and the send button stays disabled.
    val forwarder = send ?: LocalForwarder.current
    val creator = onEnsureDmChat ?: LocalRecipientCreator.current
    val authorized = LocalRecipientAuthorization.current
    // Collected so the chat list and the computer picker follow the client's current data.
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    var query by remember { mutableStateOf("") }
    // The comment starts from comment only once; since remember has no key, later changes to that
    // argument are not picked up.
    var note by remember { mutableStateOf(comment) }
    // The session ids of the chats to forward to.
    var picked by remember { mutableStateOf(setOf<String>()) }
    var hideSender by remember { mutableStateOf(false) }
    var hideCaptions by remember { mutableStateOf(false) }
    // The batch's summary; it is cleared each time a send starts.
    var summary by remember { mutableStateOf<ForwardOutcome?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var creating by remember { mutableStateOf(false) }
    // While false, an outcome that arrives after the sheet left is not shown.
    val attached = remember { mutableStateOf(true) }
    // attached is set true on entering composition, and ForwardSheetDisposable built around it is
    // the effect's disposal result.
    DisposableEffect(Unit) {
        attached.value = true
        ForwardSheetDisposable(attached)
    }
    // Callers may pass fresh lambdas on every recomposition; the running batch keeps the latest ones.
    val currentForwarder by rememberUpdatedState(forwarder)
    val currentOnSent by rememberUpdatedState(onSent)
    // The batch is rebuilt only when ref changes, so its per-chat states survive recompositions;
    // it reads the forwarder and onSent through the updated-state holders.
    val many = remember(ref) {
        ForwardMany(
            scope,
            prepare = { ref },
            send = { id, r, c, o ->
                // Captions are dropped here, so every forwarder gets the batch as it goes out.
                val batch = if (o.hideCaptions) r.withoutCaptions() else r
                currentForwarder?.invoke(id, batch, c, o) ?: ForwardOutcome(false, "Не переслано: этот чат отсюда недоступен", false)
            },
            onFinished = { r ->
                if (attached.value) {
                    // Both updates happen only while attached is true, but currentOnSent is always
                    // called. Example: if A, B and C are picked and B fails, picked becomes {B},
                    // so another press retries only B.
                    summary = r.summary()
                    // Chats that went through leave the selection; failed ones stay for another try.
                    picked = picked.intersect(r.failed.toSet())
                }
                currentOnSent(r)
            },
        )
    }
    // running is true while any chat is Sending, and it locks both the row taps and the send
    // button.
    val states by many.states.collectAsState()
    val running = states.values.any { it is ForwardMany.State.Sending }
    // The caption switch is offered only when some item has files or attachments.
    val hasFiles = ref.items.any { it.files.isNotEmpty() || it.attachments.isNotEmpty() }
    // Chats that can receive: not the source, not archived, matching the search.
    val chats = remember(sessions, source, query, gifts) {
        // With gifts set, chats with people sort first; within each group the newest activity
        // comes first. A blank query keeps every chat.
        sessions.values
            .filter { it.id != source && it.archivedAt == null }
            .filter { query.isBlank() || it.title.contains(query.trim(), ignoreCase = true) }
            .sortedWith(
                compareByDescending<com.zenmerex.app.core.model.SessionInfo> { gifts && People.isChat(it) }
                    .thenByDescending { it.lastActivityAt },
            )
    }
    val clipboard = LocalClipboardManager.current
    AdaptiveSheet(onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppText(if (fromShare) "Отправить в чат" else "Переслать", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                // The copy button copies the text of all items joined by line breaks, and it
                // appears only when that text is not empty after trimming.
                val text = ref.items.joinToString("\n") { it.text }.trim()
                if (text.isNotEmpty()) IconButton({ clipboard.setText(AnnotatedString(text)) }) { ComposableSingletonsForwardViews.copyIcon() }
            }
            // An optional header sits between the title and the search field.
            header?.invoke()
            AppTextField(query, { query = it }, Modifier.fillMaxWidth(), singleLine = true,
                placeholder = { AppText("Найти чат") },
                leadingIcon = ComposableSingletonsForwardViews.searchIcon,
                trailingIcon = if (picked.isEmpty()) null else ({
                    // While something is picked, the search field's trailing button empties the
                    // selection.
                    IconButton({ picked = emptySet() }) { ComposableSingletonsForwardViews.clearSelectionIcon() }
                }),
            )
            // The list is capped at 360 dp high, and rows are keyed by session id so each row
            // follows its chat.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
                items(chats, key = { it.id }) { s ->
                    val on = s.id in picked
                    // A tap anywhere on the row toggles the chat; taps are disabled while a batch
                    // runs.
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = !running) { picked = if (on) picked - s.id else picked + s.id }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The checkbox has no handler of its own; the whole row does the toggling.
                        Checkbox(on, null)
                        // Chats with people get no agent avatar.
                        if (!People.isChat(s)) { AgentAvatar(s.agent, 26.dp); Spacer(Modifier.width(8.dp)) }
                        Column(Modifier.weight(1f)) {
                            AppText(s.title, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // A finished chat shows its outcome text under the title, in the error
                            // colour when it failed; other states show nothing there.
                            when (val st = states[s.id]) {
                                is ForwardMany.State.Done -> AppText(st.outcome.text, maxLines = 2, style = MaterialTheme.typography.bodySmall,
                                    color = if (st.outcome.ok) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error)
                                else -> Unit
                            }
                        }
                        // A small spinner marks a chat whose forward is still sending.
                        if (states[s.id] is ForwardMany.State.Sending) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    }
                }
            }
            // The empty hint differs between no chats at all and no search matches.
            if (chats.isEmpty()) Hint(if (query.isBlank()) "Чатов пока нет." else "Ничего не нашлось.")
            // The new-chat option shows only when there is a creator and authorized() returns
            // true; authorized is called on every recomposition.
            if (creator != null && authorized()) {
                if (!creating) {
                    TextButton({ creating = true }) { AppText("Новый чат на компьютере…") }
                } else {
                    // Only active computers that are not revoked are offered, labelled by host.
                    NewRecipient(machines.values.filter { it.active && !it.revoked }.map { Option(it.id, it.host) }) { machine, path ->
                        scope.launch {
                            // On success the new chat's id joins picked and the form closes; a
                            // failure shows the error and keeps the form open.
                            runCatching { creator(machine, path) }
                                .onSuccess { id -> picked = picked + id; creating = false; error = null }
                                .onFailure { error = ErrorText.of(it) }
                        }
                    }
                }
            }
            // The comment goes out trimmed with every forward of the batch.
            AppTextField(note, { note = it }, Modifier.fillMaxWidth(), label = ComposableSingletonsForwardViews.commentLabel, maxLines = 4)
            // A share from outside goes as it is, so both switches are hidden and their flags keep
            // their current values.
            if (!fromShare) {
                SwitchRow("Без имени отправителя", checked = hideSender, onCheckedChange = { hideSender = it })
                if (hasFiles) SwitchRow("Только файлы, без подписей", checked = hideCaptions, onCheckedChange = { hideCaptions = it })
            }
            // A creation or preparation error shows above the batch summary.
            error?.let { Notice(it, isError = true) }
            summary?.let { Notice(it.text, isError = !it.ok) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End)) {
                // The dismiss button's label changes once the summary reports success.
                TextButton(onDismiss) { AppText(if (summary?.ok == true) "Закрыть" else "Отмена") }
                // On press, targets maps each picked id to its title, or a fallback label if the
                // chat is gone. onPrepareUploads gets the target count first, and the batch starts
                // only if that succeeds, with the trimmed comment and both switches. The button is
                // enabled only with a pick, no running batch and a forwarder.
                androidx.compose.material3.Button(
                    onClick = {
                        val targets = picked.associateWith { id -> sessions[id]?.title ?: "чат" }
                        summary = null; error = null
                        scope.launch {
                            // A share needs its own copy of the files for every chat it goes to.
                            runCatching { onPrepareUploads?.invoke(targets.size) }
                                .onSuccess { many.start(targets, note.trim(), ForwardOptions(hideSender, hideCaptions)) }
                                .onFailure { error = ErrorText.of(it) }
                        }
                    },
                    enabled = picked.isNotEmpty() && !running && forwarder != null,
                    content = ComposableSingletonsForwardViews.forwardButtonContent,
                )
            }
        }
    }
}

/** Picks a computer and a folder on it for a new chat; [onCreate] gets (machine id, path). */
@Composable
private fun NewRecipient(machines: List<Option<String>>, onCreate: (String, String) -> Unit) {
    // Defaults to the first computer; since remember has no key, a changing list does not reset
    // the choice.
    var machine by remember { mutableStateOf(machines.firstOrNull()?.value) }
    var path by remember { mutableStateOf("") }
    // With no computers, the form shows only a hint.
    if (machines.isEmpty()) {
        Hint("Нет компьютеров в сети.")
        return
    }
    PickerRow("Компьютер", machines, machine, onSelect = { machine = it })
    AppTextField(path, { path = it }, Modifier.fillMaxWidth(), singleLine = true, label = { AppText("Папка на компьютере") })
    // Create is enabled only with a chosen computer and a non-blank folder, and the path is passed
    // trimmed.
    TextButton({ machine?.let { onCreate(it, path.trim()) } }, enabled = machine != null && path.isNotBlank()) { AppText("Создать чат") }
}
