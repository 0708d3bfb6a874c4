/*
 * Shows the given tab on the view state, telling show whether a before composable was supplied.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable
import com.zenmerex.app.core.model.SharedMediaTab

internal data class ChatSharedMediaSwitchTab(
    val state: SharedMediaViewState,
    val next: SharedMediaTab,
    val before: (@Composable () -> Unit)?,
) {
    suspend fun execute() {
        state.show(next, before != null)
    }
}
