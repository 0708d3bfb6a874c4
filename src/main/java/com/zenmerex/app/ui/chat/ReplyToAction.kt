/*
 * Wraps a reply reference as a no-argument callback that passes it to the controller's replyTo
 * when invoked.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ReplyRef

internal class ReplyToAction(
    private val controller: ChatController,
    private val ref: ReplyRef,
) : () -> Unit {
    override fun invoke() {
        controller.replyTo(ref)
    }
}
