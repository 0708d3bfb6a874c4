/*
 * Callback that sets workspaceOpenDelegate, a shared Compose Boolean, to true so composables
 * reading it recompose.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/** Opens the workspace. */
internal class OpenWorkspaceAction(
    private val workspaceOpenDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        workspaceOpenDelegate.value = true
    }
}
