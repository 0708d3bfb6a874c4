/*
 * Calling this asks the controller to restore the bound id to the composer.
 */
package com.zenmerex.app.ui.chat

private class RestoreToComposerAction(private val controller: ChatController, private val id: String) : () -> Unit {
    override fun invoke() = controller.restoreToComposer(id)
}
