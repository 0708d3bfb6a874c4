package com.zenmerex.app.ui.chat

/** Moves the message with the given id back into the composer. */
internal class RestoreToComposerAction(
    private val controller: ChatController,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Holds only the id; the controller decides what enters the composer.
        controller.restoreToComposer(id)
    }
}
