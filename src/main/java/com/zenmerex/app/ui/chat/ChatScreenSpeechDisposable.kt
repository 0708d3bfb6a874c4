/*
 * Effect cleanup that detaches the given speech surface from the controller's auto-speech.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult

/** The auto-speech disposer: releases and leaves the speech surface. */
@Suppress("RememberInComposition", "UnusedReceiverParameter")
private class ChatScreenSpeechDisposable(
    private val controller: ChatController,
    private val speechSurface: Any,
) : DisposableEffectResult {
    override fun dispose() {
        // The surface is released through the controller first, and only then leaves autoSpeech.
        controller.releaseAutoSpeech(speechSurface)
        controller.autoSpeech.leave(speechSurface)
    }
}
