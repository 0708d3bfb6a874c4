package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Re-checks the overlay permission once a second.
private suspend fun pollOverlayAllowed(p: ChatPlatform, allowed: MutableState<Boolean?>) {
    // Ends only when the calling coroutine is cancelled; the first check runs one second after
    // start.
    while (true) {
        delay(1000L)
        allowed.value = p.overlayAllowed()
    }
}
