/*
 * Click handler that resets the asking state to null.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

private class PendingClearAsking(
    private val askingState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        askingState.value = null
    }
}
