package com.zenmerex.app.ui.chat

private class ResendAction(private val controller: ChatController) : (String) -> Unit {
    /**
     * The text comes with each call rather than being captured, then goes to controller.resend.
     */
    override fun invoke(text: String) = controller.resend(text)
}
