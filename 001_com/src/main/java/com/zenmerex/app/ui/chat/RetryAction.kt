/*
 * Calling this asks the controller to retry the item with the bound id.
 */
package com.zenmerex.app.ui.chat

private class RetryAction(private val controller: ChatController, private val id: String) : () -> Unit {
    override fun invoke() = controller.retry(id)
}
