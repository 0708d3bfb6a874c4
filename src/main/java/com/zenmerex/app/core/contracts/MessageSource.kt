package com.zenmerex.app.core.contracts

// Origin of an item: its chat and, optionally, a message within that same chat.
data class MessageSource(
    val chat: ChatRef,
    val message: MessageRef? = null,
) {
    init {
        // An attached message must belong to this same chat.
        require(message == null || message.chat == chat)
    }
}
