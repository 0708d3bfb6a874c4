/*
 * Draws one scheduled message from items as a bubble, chosen by list index, with its status line
 * and its actions. Each call reads the item, checks whether it failed, and builds up to three
 * action buttons whose click handlers run on the controller or the ui.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.zenmerex.app.core.model.ScheduledItem

/** Row for one scheduled message with its send, edit (not for failed ones) and delete actions. */
internal class ScheduledItemContent(
    private val items: List<ScheduledItem>,
    private val controller: ChatController,
    private val ui: ChatScreenUi,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must fall within items, or the list lookup throws.
        val item = items[index]
        // Only an exact status of "failed" counts as failed; this hides the edit action and is
        // also passed to the bubble.
        val failed = item.status == "failed"
        // listOfNotNull keeps the order send, edit, delete and drops the null slot, so a failed
        // item shows two actions and any other item shows three.
        ScheduledBubble(
            text = item.text,
            status = scheduledStatus(item.deliverAt, item.failureCode, trigger = item.trigger, attempt = item.resumeAttempts),
            failed = failed,
            onSend =
                listOfNotNull(
                    ScheduledAction(
                        label = "Отправить сейчас",
                        icon = Icons.AutoMirrored.Outlined.Send,
                        onClick = remember(controller, item) { ({ controller.sendScheduledNow(item) }) },
                    ),
                    if (!failed) {
                        // The handler is remembered per item and rebuilt when the item changes;
                        // the send handler above is also keyed on controller.
                        ScheduledAction(
                            label = "Изменить текст или время",
                            icon = Icons.Outlined.Edit,
                            onClick = remember(item) { EditScheduledAction(ui, item) },
                        )
                    } else {
                        null
                    },
                    ScheduledAction(
                        label = "Удалить",
                        icon = Icons.Outlined.Delete,
                        onClick = remember(item) { RemoveScheduledAction(ui, item) },
                    ),
                ),
            attachments = item.attachments,
        )
    }
}
