/*
 * Calling this callback asks the controller to pause the bound id.
 */
package com.zenmerex.app.ui.chat

private class PauseAction(private val controller: ChatController, private val id: String) : () -> Unit {
    override fun invoke() = controller.pause(id)
}
