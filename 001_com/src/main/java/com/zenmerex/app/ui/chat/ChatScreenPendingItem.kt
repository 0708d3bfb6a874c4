/*
 * Renders one pending message row of a lazy list. It takes the item at the given index and gets a
 * freshness flag from rememberFresh, using the item key, appearReady and seenKeys; that flag
 * drives the appearFromBelow modifier. After the pass, it records the item id in seenKeys. It then
 * hands PendingBubble callbacks that route retry, cancel and dismiss to the controller and edit to
 * the UI.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.PendingItem

/** The pending-message item of the chat list. */
@Suppress("RememberInComposition", "UnusedReceiverParameter")
private class ChatScreenPendingItem(
    private val controller: ChatController,
    private val ui: ChatScreenUi,
    private val items: List<PendingItem>,
    private val seenKeys: MutableSet<String>,
    private val appearReady: MutableState<Boolean>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val p = items[index]
        val fresh = rememberFresh("pending-${p.localId}", appearReady.value, seenKeys)
        val controller = controller
        val id = p.localId
        // SideEffect runs only after a successful composition, so the id joins seenKeys after
        // rememberFresh has already read the set in this pass.
        SideEffect(remember(seenKeys, p) { { seenKeys += id } })
        Box(Modifier.appearFromBelow(fresh), contentAlignment = Alignment.TopStart) {
            // These lambdas are remembered per pending item, so PendingBubble gets the same
            // instances until the item changes.
            val onRetry = remember(controller, p) { { controller.retry(p) } }
            val onEdit = remember(p) { { ui.edit(p) } }
            val onCancel = remember(controller, p) { { controller.cancelPending(p) } }
            val onDismiss = remember(controller, p) { { controller.dismissFailure(p) } }
            PendingBubble(p, onRetry, onEdit, onCancel, onDismiss)
        }
    }
}
