package com.zenmerex.app.ui.chat

/** Menu of actions offered for attachments. */
interface AttachmentMenu {
    fun open(actions: List<MessageAction>)
    fun prepare(actions: List<MessageAction>)

    /** Optional extra handler; none by default. */
    val react: (() -> Unit)? get() = null
}
