/*
 * Adapts a ChatController into a plain (String) -> Unit callback that forwards each string to
 * emit.
 */
package com.zenmerex.app.ui.chat

/** Ссылка на `ChatController.emit`. */
internal class ChatControllerEmit(
    private val receiver: ChatController,
) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.emit(p0)
    }
}
