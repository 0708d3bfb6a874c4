/*
 * Renders one entry of a queue of pending outgoing messages: its 1-based position, its text, any
 * attachments, a status line from pendingLabel, and one row of actions. The row is chosen in a
 * fixed order. PendingDelivery.mayHaveReachedAgent is checked first, then whether the caller-owned
 * asking state holds this item's localId, and otherwise the normal controls are shown. The caller
 * owns asking and editing, and each button only writes to them or invokes a callback, so the
 * caller's state decides what happens after any tap.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import com.zenmerex.app.ui.files.MessageAttachments

@Composable
internal fun PendingQueueItemContent(
    item: PendingItem,
    index: Int,
    onDropUncertain: (PendingItem) -> Unit,
    onResendAsNew: (PendingItem) -> Unit,
    asking: MutableState<String?>,
    onDelete: (PendingItem) -> Unit,
    onMove: (PendingItem, Int) -> Unit,
    items: List<PendingItem>,
    onSendNow: (PendingItem) -> Unit,
    editing: MutableState<PendingItem?>,
) {
    Column(Modifier.padding(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows index plus one, so index 0 is labelled "1".
            AppText(
                (index + 1).toString(),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelLarge,
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the text the width left after the number and spacer, and text
            // longer than four lines ends in an ellipsis.
            AppText(
                item.text,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 4,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // With no attachments nothing is emitted, so no extra top padding appears.
        if (item.attachments.isNotEmpty()) {
            MessageAttachments(item.attachments, Modifier.padding(top = 6.dp))
        }
        // The status line is indented 20dp from the card's content edge.
        AppText(
            pendingLabel(item),
            modifier = Modifier.padding(start = 20.dp, top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
        // This check wins over the delete confirmation: an item that may have reached the agent
        // never shows the confirmation, move, edit or send-now controls, even if asking holds its
        // id.
        if (PendingDelivery.mayHaveReachedAgent(item)) {
            // The agent may already have this message, so it can only be dropped or resent as a new one.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton(onClick = { onDropUncertain(item) }) {
                    AppText("Убрать")
                }
                TextButton(onClick = { onResendAsNew(item) }) {
                    AppText("Отправить заново")
                }
            }
        } else if (asking.value == item.localId) {
            // Delete confirmation for this item.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppText(
                    "Удалить это сообщение?",
                    modifier = Modifier.weight(1f).padding(start = 4.dp),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Cancelling only clears asking, which brings back the normal action row without
                // deleting anything.
                TextButton(onClick = { asking.value = null }) {
                    AppText("Отмена")
                }
                // onDelete runs before asking is cleared, so the confirmation is dismissed only
                // after the callback returns.
                TextButton(onClick = {
                    onDelete(item)
                    asking.value = null
                }) {
                    AppText("Удалить")
                }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Up is disabled for the first item. The callback gets -1 here and +1 for down, so
                // the caller interprets the sign.
                IconButton(onClick = { onMove(item, -1) }, enabled = index > 0) {
                    Icon(Icons.Filled.KeyboardArrowUp, contentDescription = null)
                }
                // Down is disabled for the last item: with 3 items, index 2 gives 2 < 2, which is
                // false. Index is compared against items.size, so it must be this item's position
                // in that list.
                IconButton(onClick = { onMove(item, 1) }, enabled = index < items.size - 1) {
                    Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null)
                }
                // This only stores the item in the caller's editing state; this composable does
                // not read editing back.
                IconButton(onClick = { editing.value = item }) {
                    Icon(Icons.Filled.Edit, contentDescription = null)
                }
                // Storing this item's localId makes the next recomposition show the confirmation
                // row in place of these buttons.
                IconButton(onClick = { asking.value = item.localId }) {
                    Icon(Icons.Filled.Delete, contentDescription = null)
                }
                // Send now calls back immediately, with no confirmation step.
                TextButton(onClick = { onSendNow(item) }) {
                    AppText("Отправить сейчас")
                }
            }
        }
    }
}
