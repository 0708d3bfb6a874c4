package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Clear a set highlight after a short delay. */
private suspend fun clearHighlightAfterDelay(highlightKey: MutableState<String?>) {
  highlightKey.value?.let {
    delay(2500)
    // Clears even if another key was set during the 2.5 s delay.
    highlightKey.value = null
  }
}
