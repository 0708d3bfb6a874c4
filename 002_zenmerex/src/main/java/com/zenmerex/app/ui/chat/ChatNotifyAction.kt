/*
 * Returns a callback that passes each chosen NotifyPolicy.Chat to setChatNotify with the captured
 * controller.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy

internal fun chatNotifyAction(controller: ChatController): (NotifyPolicy.Chat) -> Unit =
    { setChatNotify(controller, it) }
