package com.zenmerex.app.ui.chat

/**
 * Adapts controller.editAgain to a (String) -> Unit callback, passing the string unchanged.
 */
internal class EditAgainAction(
    private val controller: ChatController,
) : (String) -> Unit {
    override fun invoke(it: String) = controller.editAgain(it)
}
