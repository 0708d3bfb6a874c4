package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.ScheduledItem
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.files.MessageAttachments

/**
 * A scheduled message at the foot of the chat: its text in a dimmed outgoing bubble, its
 * attachments, when it goes out (red when it failed) and a ⋮ menu of [onSend]'s actions.
 */
@Composable
internal fun ScheduledBubble(
    text: String,
    status: String,
    failed: Boolean,
    onSend: List<ScheduledAction>,
    attachments: List<AttachmentRef>,
) {
    var menu by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().bubbleRow(true).padding(vertical = 6.dp), horizontalAlignment = Alignment.End) {
        if (text.isNotBlank()) {
            MessageBubble(mine = true, group = BubbleGroup(), text = text, modifier = Modifier.widthIn(max = MessageWidths.Outgoing).alpha(0.7f)) { ink ->
                ChatMarkdown(text, chatMarkdownColors(outgoing = true, ink = ink), chatMarkdownTypography(ink), Modifier)
            }
        }
        if (attachments.isNotEmpty()) MessageAttachments(attachments)
        Row(Modifier.bubbleBody(true), verticalAlignment = Alignment.CenterVertically) {
            val tint = if (failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
            Icon(Icons.Outlined.Schedule, null, Modifier.size(14.dp), tint = tint)
            AppText(" $status", style = MaterialTheme.typography.labelSmall, color = tint)
            Box {
                IconButton(onClick = { menu = true }) { Icon(Icons.Outlined.MoreVert, "Действия с запланированным", Modifier.size(18.dp), tint = tint) }
                MessageActionsMenu(menu, { menu = false }, { onSend.map { MessageAction(it.label, it.icon, it.onClick) } })
            }
        }
    }
}

/** Changes a scheduled message: its words first, then its time in [ScheduleDialog]; unchanged parts stay as they are. */
@Composable
internal fun EditScheduledDialog(item: ScheduledItem, controller: ChatController, onDismiss: () -> Unit) {
    var text by remember(item) { mutableStateOf(item.text) }
    var timing by remember(item) { mutableStateOf(false) }
    if (timing) {
        ScheduleDialog(
            sendLabel = "Когда отправить",
            scheduleLabel = "Сохранить",
            at = item.deliverAt,
            onSchedule = { at, _ ->
                onDismiss()
                controller.act("Изменено") { c, sid -> editScheduledItem(c, sid, item, text, at) }
            },
            onDismiss = { timing = false },
        )
        return
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = editMessageText,
        text = { AppTextField(text, { text = it }, Modifier.fillMaxWidth()) },
        confirmButton = { TextButton({ timing = true }, enabled = text.isNotBlank() || item.text.isBlank()) { AppText("Дальше") } },
        dismissButton = { TextButton(onDismiss, content = cancelText2) },
    )
}

/** Asks before a scheduled message is cancelled, so it never goes out. */
@Composable
internal fun RemoveScheduledDialog(item: ScheduledItem, controller: ChatController, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { AppText("Удалить запланированное сообщение?") },
        text = { AppText(scheduledRowText(item), maxLines = 4) },
        confirmButton = {
            TextButton({
                onDismiss()
                controller.act("Удалено") { c, sid -> cancelScheduledAction(item, c, sid) }
            }, content = deleteErrorText)
        },
        dismissButton = { TextButton(onDismiss, content = cancelText2) },
    )
}
