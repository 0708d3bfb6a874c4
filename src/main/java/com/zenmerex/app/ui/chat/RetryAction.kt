package com.zenmerex.app.ui.chat

/** Retries the message with the given id. */
internal class RetryAction(
    private val controller: ChatController,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        // Keeps just the id; all retry logic is left to the controller.
        controller.retry(id)
    }
}
