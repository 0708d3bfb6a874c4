package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.ExternalOwner
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.TakeResult
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.TextButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Chats of the agents on a computer, found there by the computer itself (the Machine tab of the
 * search): tapping one brings it into ZenmeRex — an already imported one just opens; one open in
 * another program is taken over first, one running in a terminal only after a confirmation.
 */
@Composable
internal fun NativeSessionsPane(client: HappierClient, query: String, onSelectSession: (String) -> Unit) {
    val machines by client.machines.collectAsState()
    val sessions = client.sessions.collectAsState()
    val machineId = remember { mutableStateOf<String?>(null) }
    // The first computer online is shown until another is picked.
    val mid = machineId.value ?: machines.values.firstOrNull { it.active }?.id
    LaunchedEffect(mid) { if (machineId.value == null) machineId.value = mid }
    val provider = remember { mutableStateOf<String?>(null) }
    val cursor = remember(mid, query, provider.value) { mutableStateOf<String?>(null) }
    val list = remember(mid, query, provider.value) { mutableStateOf<List<HappierClient.NativeSession>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateListOf<String>() }
    val held = remember { mutableStateOf<HappierClient.NativeSession?>(null) }
    val confirm = remember { mutableStateOf<HappierClient.NativeSession?>(null) }
    val checking = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(mid, query, provider.value) {
        if (mid == null) return@LaunchedEffect
        // Typing settles before the computer is asked.
        delay(300)
        error.value = null
        loadNativeSessions(client, mid, query, provider, cursor, list, error)
    }
    // Imported chats by the id the agent knows them under.
    val linked = remember(sessions.value) {
        sessions.value.values.mapNotNull { s ->
            val id = s.metadata["directSessionV1"]["remoteSessionId"].str ?: s.metadata["externalHistoryImportV1"]["remoteSessionId"].str
            id?.let { it to s.id }
        }.toMap()
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            machines.values.filter { !it.revoked }.forEach { m ->
                TextButton({ machineId.value = m.id }) {
                    AppText(m.host, color = if (m.id == mid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            listOf(null to "Все агенты", "claude" to "Claude", "codex" to "Codex").forEach { (id, title) ->
                TextButton({ provider.value = id }) {
                    AppText(title, color = if (provider.value == id) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        error.value?.let { AppText(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
        val rows = list.value
        when {
            mid == null -> AppText("Нет компьютеров в сети", Modifier.padding(16.dp))
            rows == null -> AppText("Спрашиваю компьютер…", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            rows.isEmpty() -> AppText("Чатов на компьютере не найдено", Modifier.padding(16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
            else -> LazyColumn(Modifier.fillMaxSize()) {
                items(rows.size, key = { rows[it].remoteSessionId }) { i ->
                    NativeSessionsItemContent(rows, i, linked, busy, sessions, onSelectSession, machineId, scope, client, held, confirm, error)
                }
                if (cursor.value != null) item(key = "more") {
                    TextButton({ scope.launch { mid.let { loadNativeSessions(client, it, query, provider, cursor, list, error) } } }) {
                        AppText("Показать ещё")
                    }
                }
            }
        }
    }
    held.value?.let { n ->
        val owner = n.externalOwner ?: return@let
        AlertDialog(
            onDismissRequest = { held.value = null },
            confirmButton = {
                TextButton({
                    val m = machineId.value ?: return@TextButton
                    checking.value = true
                    scope.launch { takeExternalSession(client, m, n, owner, checking, held, busy, scope, machineId, error, onSelectSession) }
                }, enabled = !checking.value) { AppText("Забрать сюда") }
            },
            dismissButton = { TextButton({ held.value = null }) { AppText("Отмена") } },
            title = { AppText("Чат ${owner.label}") },
            text = { AppText(ExternalOwner.takeWarning(owner)) },
        )
    }
    confirm.value?.let { n ->
        AlertDialog(
            onDismissRequest = { confirm.value = null },
            confirmButton = {
                TextButton({
                    confirm.value = null
                    adoptSession(busy, scope, machineId, error, client, onSelectSession, held, n, true)
                }) { AppText("Перенести") }
            },
            dismissButton = { TextButton({ confirm.value = null }) { AppText("Отмена") } },
            title = { AppText("Агент сейчас работает в окне команд") },
            text = { AppText("Чат перейдёт в ZenmeRex и продолжится здесь; в окне команд его работа остановится.") },
        )
    }
}

/**
 * Brings the native session [n] on the computer into ZenmeRex and opens it. Unless [force], one
 * held by another program is not taken but shown as held.
 */
internal fun adoptSession(
    busy: SnapshotStateList<String>,
    scope: CoroutineScope,
    machineId: MutableState<String?>,
    error: MutableState<String?>,
    client: HappierClient,
    onOpen: (String) -> Unit,
    held: MutableState<HappierClient.NativeSession?>,
    n: HappierClient.NativeSession,
    force: Boolean,
) {
    val mid = machineId.value ?: return
    if (!force && n.externalOwner != null) {
        held.value = n
        return
    }
    // One adoption per session at a time.
    if (n.remoteSessionId in busy) return
    busy += n.remoteSessionId
    scope.launch {
        runCatching { client.adoptNativeSession(mid, n) }
            .onSuccess { sid -> onOpen(sid) }
            .onFailure { error.value = ErrorText.of(it) }
        busy -= n.remoteSessionId
    }
}

/** A native session's title for the list: its first line, or a stand-in for an untitled one. */
internal fun nativeTitle(title: String?): String =
    title?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() } ?: "Без названия"

/**
 * Loads the next page of native sessions for the selected provider and query
 * (a blank query means none) and appends it to the list, keeping the returned
 * cursor for the page after; a failure is shown as the error.
 */
private suspend fun loadNativeSessions(
    client: HappierClient,
    m: String,
    query: String,
    providerState: MutableState<String?>,
    cursorState: MutableState<String?>,
    listState: MutableState<List<HappierClient.NativeSession>?>,
    errorState: MutableState<String?>,
) {
    val requested = cursorState.value
    runCatching {
        val provider = providerState.value
        val q = query.ifBlank { null }
        val cursor = cursorState.value
        client.nativeSessions(m, provider, q, cursor)
    }.onSuccess { (rows, next) ->
        // A page already appended by another load of the same cursor is not appended again.
        if (cursorState.value != requested) return@onSuccess
        listState.value = (listState.value ?: emptyList<HappierClient.NativeSession>()) + rows
        // On failure neither list nor cursor changes, so a retry asks for the same page.
        cursorState.value = next
    }.onFailure { errorState.value = ErrorText.of(it) }
}

/**
 * Asks the external owner to hand the session over: when taken, adopt it; when
 * still held, remember who holds it; on failure show the error.
 */
private suspend fun takeExternalSession(
    client: HappierClient,
    m: String,
    n: HappierClient.NativeSession,
    owner: ExternalOwner,
    checkingState: MutableState<Boolean>,
    heldState: MutableState<HappierClient.NativeSession?>,
    busy: SnapshotStateList<String>,
    scope: CoroutineScope,
    machineId: MutableState<String?>,
    errorState: MutableState<String?>,
    onOpen: (String) -> Unit,
) {
    val r = client.takeFromExternal(m, n.remoteSessionId, n.source, owner)
    // Cleared for every result before branching.
    checkingState.value = false
    when (r) {
        TakeResult.Taken -> {
            // Held is cleared before adopting, so no holder stays shown for a session just taken.
            heldState.value = null
            // No longer held elsewhere; adopt it without an owner.
            adoptSession(busy, scope, machineId, errorState, client, onOpen, heldState, n.copy(externalOwner = null), false)
        }
        is TakeResult.Held -> {
            // A Held result without an owner keeps the owner that was asked.
            val resolvedOwner = r.owner ?: owner
            heldState.value = n.copy(externalOwner = resolvedOwner)
        }
        is TakeResult.Failed -> {
            // A failure drops the held session and shows the message instead.
            heldState.value = null
            errorState.value = r.message
        }
    }
}
