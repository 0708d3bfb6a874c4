/*
 * Identifies a message in a chat by id kind. message() prefers a non-blank local id over the relay
 * id, and block() encodes a relay id plus a block index.
 */
package com.zenmerex.app.core.contracts

data class MessageRef(
    val chat: ChatRef,
    val idKind: MessageIdKind,
    val id: String,
) {
    init {
        require(id.isNotBlank())
    }

    companion object {
        fun message(chat: ChatRef, relayId: String, localId: String?): MessageRef =
            localId
                ?.takeIf(String::isNotBlank)
                ?.let { MessageRef(chat, MessageIdKind.Local, it) }
                ?: MessageRef(chat, MessageIdKind.Relay, relayId)

        fun block(chat: ChatRef, relayId: String, blockIndex: Int): MessageRef {
            require(relayId.isNotBlank())
            require(blockIndex >= 0)
            return MessageRef(
                chat = chat,
                idKind = MessageIdKind.ContentBlock,
                id = "${relayId.length}:$relayId:$blockIndex",
            )
        }
    }
}
