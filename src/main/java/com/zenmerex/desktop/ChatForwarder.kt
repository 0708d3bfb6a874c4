package com.zenmerex.desktop

import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.ForwardOutcome

/** Forwards an item to a chat through the registry. */
internal fun ChatRegistry.chatForwarder(): suspend (
    chat: String, item: ForwardRef, label: String, options: ForwardOptions,
) -> ForwardOutcome = { chat, item, label, options -> forward(chat, item, label, options) }
