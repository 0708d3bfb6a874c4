package com.zenmerex.app.ui.chat

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas for the actions menu.
 */
object ComposableSingletonsActionsMenu {
    // Empty content slot.
    internal val lambda473798764: @Composable () -> Unit = {}
}
