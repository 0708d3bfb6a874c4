/*
 * Draws one pending chat-list entry: picks the item by index, checks the shared seen-key set to
 * decide the appear-from-below effect, and routes the bubble's cancel, copy and remove actions to
 * ChatController and debug-open to ChatScreenUi.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.PendingItem

internal class ChatScreenPendingItem(
    private val items: List<Any>,
    private val seenKeys: MutableSet<String>,
    private val appearReady: MutableState<Boolean>,
    private val controller: ChatController,
    private val ui: ChatScreenUi,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Callers must pass only indices whose element is a PendingItem, since any other type
        // makes this cast throw.
        val item = items[index] as PendingItem
        val fresh = rememberFresh("pending-${item.localId}", appearReady.value, seenKeys)
        // SideEffect runs after the composition commits, so rememberFresh above reads the set
        // before this key is added.
        SideEffect { seenKeys.add("pending-${item.localId}") }
        Box(
            modifier = Modifier.appearFromBelow(fresh),
            contentAlignment = Alignment.TopStart,
        ) {
            PendingBubble(
                pending = item,
                onCancel = { controller.cancelPending(item) },
                onOpenPipelineDebug = { ui.onOpenPipelineDebug(item) },
                onCopyPipelineDebug = { controller.copyPipelineDebug(item) },
                onRemove = { controller.removePending(item) },
            )
        }
    }
}
