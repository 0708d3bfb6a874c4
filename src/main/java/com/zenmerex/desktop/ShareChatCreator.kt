package com.zenmerex.desktop

import com.zenmerex.app.ui.chat.ChatRegistry

/** Creates a share chat through the registry and yields its id. */
internal fun ChatRegistry.shareChatCreator(): suspend (host: String, tag: String) -> String =
    { host, tag -> createShareChat(host, tag) }
