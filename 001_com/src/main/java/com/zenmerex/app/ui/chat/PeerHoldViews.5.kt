package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.peers.PeerHolds
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.Button
import com.zenmerex.app.ui.TextButton

// Card for a message held until the user accepts or denies it: the sender
// and cause lines, the message text, the status line and the actions.
@Composable
private fun PeerHoldCard(
    hold: PeerHolds.Hold,
    sender: String,
    busy: Boolean,
    status: String?,
    statusIsError: Boolean,
    canTrust: Boolean,
    onAccept: () -> Unit,
    onDeny: () -> Unit,
    onAcceptAndTrust: () -> Unit,
    onOpenSender: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // This is plain remember, not saveable, so the expanded state lasts only while this card stays
    // in composition.
    var expanded by remember { mutableStateOf(false) }
    val text = hold.text
    // The first paragraph is shown collapsed; the rest only when expanded.
    val first = text.substringBefore("\n\n").trim()
    // longer is true only when something follows the first paragraph. For "Hi\n\nMore", first is
    // "Hi" (2 chars) against 8 trimmed chars, so the toggle appears. Text with no blank line gives
    // first equal to the whole trimmed text, so no toggle.
    val longer = first.length < text.trim().length
    Card(
        modifier = modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.tertiaryContainer,
        ),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    imageVector = Icons.Outlined.Forum,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                Spacer(Modifier.width(8.dp))
                AppText(
                    text = "Сообщение из чата «$sender»",
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The second sentence is added only when the hold is not from the user's own chat.
            AppText(
                text = "Ждёт вашего решения: " + PeerHolds.causeText(hold.cause) +
                    if (hold.own) "" else ". Отправитель не подтверждён как ваш чат",
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // A blank title, or one equal to the first paragraph, is dropped so the same line is
            // not shown twice.
            val topic = hold.title
                ?.takeIf { it.isNotBlank() && it != first }
            if (topic != null) {
                AppText(
                    text = topic,
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.labelLarge,
                )
            }
            // With no text there is nothing to expand. The card offers opening the sender's chat
            // instead, when that callback is given.
            if (text.isEmpty()) {
                AppText(
                    text = "Текст сообщения компьютер не нашёл",
                    modifier = Modifier.padding(top = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (onOpenSender != null) {
                    TextButton(onClick = onOpenSender) { AppText("Открыть чат") }
                }
            } else if (expanded) {
                // The expanded text is capped at 320dp and scrolls inside the card, so a long
                // message cannot push the actions off screen.
                AppText(
                    text = text,
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .heightIn(max = 320.dp)
                        .verticalScroll(rememberScrollState()),
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(onClick = {
                    expanded = false
                }) { AppText("Свернуть") }
            } else {
                AppText(
                    text = "«$first»",
                    modifier = Modifier.padding(top = 8.dp),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (longer) {
                    TextButton(onClick = {
                        expanded = true
                    }) { AppText("Читать всё") }
                }
            }
            // The status colour depends on statusIsError. The line is shown whether or not a
            // decision exists.
            status?.let {
                AppText(
                    text = it,
                    modifier = Modifier.padding(top = 6.dp),
                    color = if (statusIsError) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Actions appear only while no decision is recorded. After that the card keeps the
            // text and the status line.
            if (hold.decision == null) {
                Spacer(Modifier.size(10.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // busy disables all three actions together, so a second decision cannot be
                    // sent while one is in progress. The accept label shows that progress.
                    Button(
                        enabled = !busy,
                        onClick = onAccept,
                        content = { AppText(if (busy) "Отправка…" else "Принять") },
                    )
                    TextButton(
                        enabled = !busy,
                        onClick = onDeny,
                    ) { AppText("Отказ") }
                }
                if (canTrust) {
                    TextButton(
                        enabled = !busy,
                        onClick = onAcceptAndTrust,
                    ) { AppText("Принять и доверять этому ИИ") }
                }
            }
        }
    }
}
