/*
 * Resets a Compose-held highlight key to null after 2.5 seconds, writing through the delegated
 * MutableState so readers see the change.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Clears the highlight key 2.5 seconds after it has been set.
 */
class HighlightClearAction(private val highlightKeyDelegate: MutableState<String?>) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null key returns at once, with no delay.
        if (highlightKey != null) {
            delay(2500)
            highlightKey = null
        }
    }
    private var highlightKey by highlightKeyDelegate
}
