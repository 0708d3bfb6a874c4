package com.zenmerex.app.ui.chat

/** Stops speaking playback — the inverse of [SpeakAnswerAction]. */
private class StopSpeakingAction(private val controller: ChatController) : () -> Unit {
    /**
     * Takes no item, unlike SpeakAnswerAction, and just calls controller.stopSpeaking.
     */
    override fun invoke() = controller.stopSpeaking()
}
