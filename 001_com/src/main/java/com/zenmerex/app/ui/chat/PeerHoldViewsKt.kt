package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.ChoiceRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun machineHost(machines: Map<String, MachineInfo>, id: String): String? = machines[id]?.host
/**
 * A trust with no name is labelled as a chat.
 */
private fun PeerHolds.Trust.label(): String = name ?: "чат"
@Composable
private fun ColumnScope.trustGroupRow(
    summary: String,
    onOpen: () -> Unit,
) {
    NavRow(title = "Принимать без подтверждения от…", value = summary, onClick = onOpen)
}
@Composable
private fun ColumnScope.assistantRows(
    assistants: List<PeerTrustCandidate>,
    chosen: SnapshotStateList<PeerHolds.Trust>,
) {
    assistants.forEachIndexed { idx, c ->
        if (idx > 0) RowDivider()
        // Selection matches on trust id, not object equality. remember(c) keeps one click lambda
        // per candidate across recompositions.
        ChoiceRow(title = c.title, subtitle = c.subtitle, selected = chosen.any { it.id == c.trust.id }, onClick = remember(c) { { toggle(chosen, c.trust) } })
    }
}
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
    saving.value = true
    error.value = null
    scope.launch {
        try {
            onSave(chosen)
            // The sheet closes only after onSave returns normally. On failure it stays open and
            // shows the error.
            onDismiss()
        } catch (e: Exception) {
            // Reading the message is wrapped in runCatching, so a getter that throws, or a null
            // message, falls back to the fixed text instead of failing inside the catch.
            error.value = runCatching { e.message }.getOrNull() ?: "Не удалось сохранить"
        } finally {
            // Cleared on both success and failure, so the saving flag never stays set after the
            // coroutine ends.
            saving.value = false
        }
    }
}
