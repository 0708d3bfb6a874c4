/*
 * Empties the extra message actions whenever the given context menu is not currently open, so no
 * stale extras remain.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.ContextMenuState
import androidx.compose.runtime.MutableState

internal fun clearExtrasWhenClosed(
    menuState: ContextMenuState,
    extras: MutableState<List<MessageAction>>,
) {
    if (menuState.status !is ContextMenuState.Status.Open) extras.value = emptyList()
}
