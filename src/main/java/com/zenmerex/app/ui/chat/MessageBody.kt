package com.zenmerex.app.ui.chat

/** Read-only body for a message leaf: its [text], whether that text is
 *  rendered as [markdown], and an optional [onAsk] callback taking a
 *  string from the body. */
class MessageBody(
    val text: String,
    val markdown: Boolean = true,
    val onAsk: ((String) -> Unit)? = null,
)
