/*
 * Adapts controller.stopSpeaking into a no-argument callback for UI handlers.
 */
package com.zenmerex.app.ui.chat

/** Stops the read-aloud. */
internal class StopSpeakingAction(
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() = controller.stopSpeaking()
}
