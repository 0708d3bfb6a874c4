/*
 * The chat's queue sheet shows each waiting item with the action callbacks supplied here. Every
 * action goes through controller.act with a short result text and a lambda that receives the
 * client and the session id. The asking and editing holders are shared with the list content, and
 * setting editing opens the edit dialog drawn after the sheet.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingDelivery
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.AdaptiveSheet
import com.zenmerex.app.ui.AlertDialog
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.TextButton

/** What the queue says under [item]: why it is held, or that it waits. */
internal fun pendingLabel(item: PendingItem): String =
    if (PendingDelivery.isBlocked(item)) "Не доставлено: " + PendingDelivery.reasonText(item.deliveryBlockedReason) else "Ждёт доставки"

/** The chat's queue, opened from the composer's counter: what waits for the agent, to reorder, edit, send now or remove. */
@Composable
internal fun PendingQueueSheet(items: List<PendingItem>, controller: ChatController, onDismiss: () -> Unit) {
    // Both holders are created here and passed into the list content, so the rows and this sheet
    // read and write the same values.
    val asking = remember { mutableStateOf<String?>(null) }
    val editing = remember { mutableStateOf<PendingItem?>(null) }
    // A move builds the new order from the items shown: the target index is computed before the
    // removal, then the item is reinserted there. For example, [a,b,c] moving b by -1 gives index
    // 0 and [b,a,c]. The full order is sent, with an empty result text.
    val content = PendingItemListContent(
        items,
        onDropUncertain = controller::dismissFailure,
        onResendAsNew = { p -> controller.act("Отправлено заново") { c, sid -> resendPendingAsNew(c, sid, p) } },
        asking,
        onDelete = { p -> controller.act("Удалено") { c, sid -> explainDeletePending(c, sid, p) } },
        onMove = { p, by ->
            val ids = items.map { it.localId }.toMutableList()
            ids.add(ids.indexOf(p.localId) + by, ids.removeAt(ids.indexOf(p.localId)))
            controller.act("") { c, sid -> reorderPendingItems(c, sid, ids) }
        },
        onSendNow = { p -> controller.act("Отправится сейчас") { c, sid -> sendPendingNow(c, sid, p) } },
        editing,
    )
    AdaptiveSheet(onDismiss) {
        AppText("В очереди · ${items.size}", Modifier.padding(horizontal = 20.dp), style = MaterialTheme.typography.titleLarge)
        LazyColumn(Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 16.dp)) {
            // Rows are keyed by localId, so they keep their identity when the queue is reordered.
            items(items.size, key = { items[it].localId }) { with(content) { invoke(it) } }
        }
    }
    // Remembering by p resets the field to that item's text whenever another item is opened for
    // editing.
    editing.value?.let { p ->
        var text by remember(p) { mutableStateOf(p.text) }
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = editMessageText,
            text = { AppTextField(text, { text = it }, Modifier.fillMaxWidth()) },
            confirmButton = {
                TextButton({
                    // The dialog closes before the edit is sent. The edit uses the item as opened
                    // and the current text, and Save stays disabled while that text is blank.
                    editing.value = null
                    controller.act("Изменено") { c, sid -> c.editPendingItem(sid, p, text) }
                }, enabled = text.isNotBlank(), content = saveText)
            },
            dismissButton = { TextButton({ editing.value = null }, content = cancelText2) },
        )
    }
}
