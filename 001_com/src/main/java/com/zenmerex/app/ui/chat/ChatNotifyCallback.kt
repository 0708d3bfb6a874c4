package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy

/** Колбэк для NotifyPolicy.Chat. */
fun chatNotifyCallback(controller: ChatController): (NotifyPolicy.Chat) -> Unit =
    { setChatNotify(controller, it) }
