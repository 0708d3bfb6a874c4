/*
 * A callback that only sets the workspace-open flag to true, never to false.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

private class SetWorkspaceOpenAction(
    val workspaceOpen: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        workspaceOpen.value = true
    }
}
