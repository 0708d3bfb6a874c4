/*
 * Sets appearReady to true once the transcript has loaded, but only after the next frame has been
 * produced.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import com.zenmerex.app.core.sync.Transcript
import kotlinx.coroutines.CoroutineScope

class ChatAppearAnimation(
    private val transcript: State<Transcript>,
    private val appearReady: MutableState<Boolean>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // An unloaded transcript leaves appearReady unchanged, so the chat appears only if this
        // runs again after loading.
        if (!transcript.value.loaded) return
        // Wait one frame before marking the chat ready to appear.
        withFrameNanos { }
        appearReady.value = true
    }
}
