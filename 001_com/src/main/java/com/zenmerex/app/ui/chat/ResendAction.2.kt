package com.zenmerex.app.ui.chat

/**
 * Adapts controller.resend to a (String) -> Unit callback, passing the string unchanged.
 */
internal class ResendAction(
    private val controller: ChatController,
) : (String) -> Unit {
    override fun invoke(it: String) = controller.resend(it)
}
