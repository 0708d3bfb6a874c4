package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos

import com.zenmerex.app.core.sync.Transcript

internal suspend fun appearReadyCoroutine(transcript: State<Transcript>, appearReady: MutableState<Boolean>) {
    // While the transcript is not loaded this returns at once, leaving appearReady unchanged.
    if (transcript.value.loaded) {
        // Let one frame pass before the loaded content is allowed to appear.
        withFrameNanos {}
        appearReady.value = true
    }
}
