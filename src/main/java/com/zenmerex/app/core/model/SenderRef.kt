package com.zenmerex.app.core.model

/**
 * Who sent a message. [assistant] is true when the sender is an assistant
 * rather than a human; [title] and [name] can be absent.
 */
data class SenderRef(
    val sessionId: String,
    val title: String?,
    val assistant: Boolean,
    val name: String?,
    /** True when the sender asked for the reply to be sent back. */
    val replyBack: Boolean = false,
    /** Id the reply is expected to be delivered into, or null. */
    val replyId: String? = null,
) {
    /** True when an assistant sender expects a reply back ([replyBack] set or [replyId] present). */
    val goesBack: Boolean get() = assistant && (replyBack || replyId != null)
}
