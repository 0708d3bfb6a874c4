package com.zenmerex.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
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

@Composable
fun PeerHoldItem(
    client: HappierClient,
    session: SessionInfo,
    hold: PeerHolds.Hold,
    sessions: Map<String, SessionInfo>,
    ui: PeerHoldUiState,
    onOpenSession: (String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val sender = PeerHolds.senderName(hold, sessions)
    val senderSession = hold.senderSessionId?.let { sessions[it] }
    val trust = PeerHolds.trustFor(hold, senderSession, sender)
    // A stored status wins; with none, an "approve" decision still shows the pending-delivery
    // note, so an accepted hold never shows the buttons again.
    val message = ui.status[hold.key]?.first
        ?: if (hold.decision == "approve") {
            "Принято — сообщение уйдёт, когда вы решите по остальным сообщениям этого чата"
        } else null
    // Only an explicit true marks an error; a missing entry or a false flag uses the normal
    // colour.
    val messageIsError = ui.status[hold.key]?.second == true
    val isBusy = ui.busy[hold.key] == true
    // Keyed on every captured value so the lambda is rebuilt when any of them changes and never
    // calls decide with stale state.
    val onAccept = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, true) } }
    val onDeny = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, false) } }
    // The extra true asks decide to trust the sender as well; this is only reachable when trust is
    // non-null.
    val onAcceptAndTrust = remember(ui, hold, scope, trust, client, session) { { decide(ui, hold, scope, trust, client, session, true, true) } }
    // Null when the sender's session is not in the map, which leaves the header unclickable.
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
    // Keyed on hold.key so a card reused for another hold starts collapsed.
    var expanded by remember(hold.key) { mutableStateOf(false) }
    val full = hold.text?.trim().orEmpty()
    val first = PeerHolds.firstLine(full)
    // The toggle appears only when the text holds more than its first line; empty text shows
    // neither body nor toggle.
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
            // Any status replaces the action row, so a decided hold offers no second decision.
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
                    // While busy, all three actions are disabled and Accept shows an ellipsis.
                    Button(onClick = onAccept, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text(if (busy) "…" else "Принять")
                    }
                    OutlinedButton(onClick = onDeny, enabled = !busy, modifier = Modifier.weight(1f)) {
                        Text("Отказать")
                    }
                }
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
