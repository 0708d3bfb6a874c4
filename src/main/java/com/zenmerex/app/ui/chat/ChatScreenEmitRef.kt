package com.zenmerex.app.ui.chat

/** A `(String) -> Unit` that forwards to [ChatController.emit]. */
internal class ChatScreenEmitRef(private val receiver: ChatController) : (String) -> Unit {
    override fun invoke(message: String) = receiver.emit(message)
}
