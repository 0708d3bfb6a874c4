/*
 * Dismiss callback that closes the menu by writing false into the shared open-state flag.
 */
package com.zenmerex.app.ui.media

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(
    private val menuDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuDelegate.value = false
    }
}
