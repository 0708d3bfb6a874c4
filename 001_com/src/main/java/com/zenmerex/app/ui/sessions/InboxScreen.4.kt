package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PermissionRequest
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.core.peers.decidePeerHold
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.theme.LocalExtraColors
import kotlinx.serialization.json.JsonObject

@Composable
private fun SimpleRow(s: SessionInfo, subtitle: String, onClick: () -> Unit) {
    // Clickable comes before padding, so the whole padded row, margins included, takes the tap and
    // shows the ripple; swapping the order would shrink the touch area to the text.
    Box(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) { SessionLine(s, subtitle) }
}

// Sends the decision for a held peer request; a failed answer is thrown with its text.
private suspend fun answerHeld(client: HappierClient, sessionId: String, key: String, approve: Boolean) {
    // error() throws IllegalStateException, so a caller running this in a coroutine must catch it
    // or that coroutine fails; Answered returns normally.
    when (val a = decidePeerHold(client, sessionId, key, approve)) {
        is PeerHolds.Answer.Failed -> error(a.text)
        is PeerHolds.Answer.Answered -> Unit
    }
}

/**
 * A blank sender name is shown as "A peer" unless another senderName is given.
 */
@Composable
private fun DecisionCard(
    s: SessionInfo, busy: String, source: String, settings: JsonObject?,
    onOpen: () -> Unit, onAllow: (PermissionRequest) -> Unit, onDeny: (PermissionRequest) -> Unit,
    held: List<PeerHolds.Hold> = emptyList(),
    senderName: (PeerHolds.Hold) -> String = { it.sender.ifBlank { "A peer" } },
    onHeld: (PeerHolds.Hold, Boolean) -> Unit = { _, _ -> },
) {
    // The 12% warning tint is composited over the surface colour, making the card colour opaque
    // instead of letting content behind it show through.
    Surface(
        onClick = onOpen,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        shape = RoundedCornerShape(16.dp),
        color = LocalExtraColors.current.warning.copy(alpha = 0.12f)
            .compositeOver(MaterialTheme.colorScheme.surface),
    ) {
        Column(Modifier.padding(14.dp)) {
            Text("AWAITING YOUR DECISION", style = MaterialTheme.typography.labelMedium,
                color = LocalExtraColors.current.warning, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(2.dp))
            SessionLine(s, source, settings)
        }
    }
}
