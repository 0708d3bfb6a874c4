package com.zenmerex.app.ui.chat

private class EditAgainAction(private val controller: ChatController) : (String) -> Unit {
    /**
     * The text comes with each call rather than being captured, then goes to controller.editAgain.
     */
    override fun invoke(text: String) = controller.editAgain(text)
}
