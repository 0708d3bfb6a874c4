package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AdaptiveSheet
import kotlinx.coroutines.launch

/**
 * Edits which peers this chat accepts without confirmation and writes them into the session
 * metadata.
 */
@Composable
fun ChatPeerTrustSheet(
    client: HappierClient,
    session: SessionInfo,
    sessions: Map<String, SessionInfo>,
    onDismiss: () -> Unit,
) {
    val machines by client.machines.collectAsState()
    PeerTrustSheet(
        title = "Принимать без подтверждения от…",
        footer = "Выберите ваших ассистентов с любого компьютера или чаты этого компьютера. Их поручения принимаются с правами получателя. Для остальных сохраняются ограничения отправителя; Claude Code может придержать сообщение до вашего решения.",
        selected = PeerHolds.chatTrust(session),
        candidates = remember(sessions, session.id, machines) {
            peerTrustCandidates(session, sessions, machines)
        },
        onSave = remember<suspend (List<PeerHolds.Trust>) -> Unit>(client, session) {
            { trust -> client.updateMetadata(session.id) { meta -> PeerHolds.withTrust(meta, trust) } }
        },
        onDismiss = onDismiss,
    )
}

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
    // Seeded from selected only on first composition, with no key. A later change to selected does
    // not reset the user's edits while the sheet stays open.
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
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 24.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(bottom = 8.dp))
            if (chosen.isNotEmpty()) {
                HoldScopeChips(
                    trusts = chosen,
                    onRemove = { trust -> chosen.remove(trust) },
                )
            }
            // Shown only when there is neither a live candidate nor a stale trusted entry.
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
                // Keys are trust ids. The two lists never share an id because missing keeps only
                // ids absent from candidates, so joining them adds no duplicate key.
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
                // Disabled while a save is running, so a second tap cannot start a parallel save.
                TextButton(
                    enabled = !saving.value,
                    onClick = {
                        saving.value = true
                        error.value = null
                        scope.launch {
                            // Saves a copy of chosen, so taps made during the save do not change
                            // what is being written. The sheet closes only on success; on failure
                            // it stays open and shows the message, or empty text if there is none.
                            runCatching { onSave(chosen.toList()) }
                                .onFailure { error.value = it.message.orEmpty() }
                                .onSuccess { onDismiss() }
                            // Runs after either outcome, so the save button is enabled again after
                            // a failure.
                            saving.value = false
                        }
                    },
                ) { Text("Сохранить") }
            }
        }
    }
}
