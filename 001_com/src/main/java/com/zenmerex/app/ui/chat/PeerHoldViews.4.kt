package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.peers.setChatPeerTrust
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Карточка удержанного сообщения другого чата (peer hold) и ответ владельца на неё.
 */

private fun peerHoldCardExpanded(expandedDelegate: MutableState<Boolean>): Boolean {
    // Reads the state through a local delegate.
    var expanded: Boolean by expandedDelegate
    return expanded
}

private fun peerHoldCardSetExpanded(expandedDelegate: MutableState<Boolean>, value: Boolean) {
    var expanded: Boolean by expandedDelegate
    expanded = value
}

/** Послать ответ владельца. Ошибку показываем, не теряя кнопок: можно повторить. При [alsoTrust]
 * сначала перевыпускаем чат-доверие с ЭТИМ отправителем: один тап = решение + «всегда доверять». */
private fun peerHoldItemDecide(
    ui: PeerHoldUiState,
    hold: PeerHolds.Hold,
    scope: CoroutineScope,
    trust: PeerHolds.Trust?,
    client: HappierClient,
    session: SessionInfo,
    approve: Boolean,
    alsoTrust: Boolean = false,
) {
    // Marked busy before the coroutine starts so the spinner shows at once; the old status is
    // cleared so a previous error does not linger over the new attempt.
    ui.busy[hold.key] = true
    ui.status.remove(hold.key)
    scope.launch {
        try {
            if (alsoTrust && trust != null) {
                try {
                    // Adds this sender to the chat's current trust set before the decision is
                    // sent.
                    setChatPeerTrust(client, session.id, PeerHolds.chatTrust(session) + trust)
                } catch (t: Throwable) {
                    // A trust failure is only reported; the decision below is still sent, and may
                    // overwrite this text.
                    ui.status[hold.key] = (
                        "Не удалось запомнить отправителя: ${ErrorText.of(t)}"
                    ) to true
                    // Продолжаем к решению.
                }
            }
            // An Ok reply that is not waiting sets no status; the cleared state stands.
            when (val r = decidePeerHold(client, session.id, hold.key, approve)) {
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
            // Runs even when the request throws or the coroutine is cancelled, so the spinner
            // never sticks and the buttons return for a retry.
            ui.busy.remove(hold.key)
        }
    }
}

private fun chatPeerTrustSheetMachines(
    machinesDelegate: State<Map<String, MachineInfo>>,
): Map<String, MachineInfo> {
    val machines: Map<String, MachineInfo> by machinesDelegate
    return machines
}

private fun peerTrustSheetSaving(savingDelegate: MutableState<Boolean>): Boolean {
    var saving: Boolean by savingDelegate
    return saving
}

private fun peerTrustSheetSetSaving(savingDelegate: MutableState<Boolean>, value: Boolean) {
    var saving: Boolean by savingDelegate
    saving = value
}

private fun peerTrustSheetError(errorDelegate: MutableState<String>): String {
    var error: String by errorDelegate
    return error
}

private fun peerTrustSheetSetError(errorDelegate: MutableState<String>, value: String) {
    var error: String by errorDelegate
    error = value
}

private fun peerTrustSheetToggle(chosen: SnapshotStateList<PeerHolds.Trust>, t: PeerHolds.Trust) {
    // Matches by id rather than equality, so a tap always toggles the same sender.
    val i = chosen.indexOfFirst { it.id == t.id }
    if (i >= 0) chosen.removeAt(i) else chosen.add(t)
}

@Composable
private fun RowScope.peerHoldCardButton(busy: Boolean) {
    // Пока ответ отправляется — индикатор вместо подписи.
    if (busy) {
        // Sized and coloured to fit inside the filled button in place of its label.
        CircularProgressIndicator(
            Modifier.size(16.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp,
        )
    } else AppText("Принять")
}
