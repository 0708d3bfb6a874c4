/*
 * Draws one lazy-list row: it picks the item at the position and wraps it in a full-width card
 * padded 4dp vertically. It then hands the item, its callbacks and the shared state holders to
 * PendingQueueItemContent.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.PendingItem
import com.zenmerex.app.ui.CardSurface

internal class PendingItemListContent(private val items: List<PendingItem>, private val onDropUncertain: (PendingItem) -> Unit, private val onResendAsNew: (PendingItem) -> Unit, private val asking: MutableState<String?>, private val onDelete: (PendingItem) -> Unit, private val onMove: (PendingItem, Int) -> Unit, private val onSendNow: (PendingItem) -> Unit, private val editing: MutableState<PendingItem?>) {
    @Composable
    operator fun LazyItemScope.invoke(position: Int) {
        // Throws if position is outside the list.
        val item = items[position]
        // Finds the first equal element, so if an earlier item compares equal, i is smaller than
        // position.
        val i = items.indexOf(item)
        CardSurface(modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)) {
            // Passes the same state holders through, so writes from the row reach every reader.
            PendingQueueItemContent(item = item, index = i, onDropUncertain = onDropUncertain, onResendAsNew = onResendAsNew, asking = asking, onDelete = onDelete, onMove = onMove, items = items, onSendNow = onSendNow, editing = editing)
        }
    }
}
