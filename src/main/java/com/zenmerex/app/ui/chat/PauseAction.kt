package com.zenmerex.app.ui.chat

/** Pauses the message with the given id. */
internal class PauseAction(
    private val controller: ChatController,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Forwards the id unchanged; pausing behaviour belongs to the controller.
        controller.pause(id)
    }
}
