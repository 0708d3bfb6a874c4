/*
 * One message's resolved text, source and attachments at a given revision.
 */
package com.zenmerex.app.core.contracts

data class MessageContent(
    val message: MessageRef,
    val revision: String,
    val text: String,
    val source: MessageSource?,
    val attachments: List<AttachmentDescriptor>
) {
    init {
        require(revision.isNotBlank())
        // Each attachment's handle must point back to this same message.
        require(attachments.all { it.handle.source == message })
    }
}
