package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.sync.HappierClient

/** يرسل التفاعل [emoji] على [target] في الجلسة [sid]. */
suspend fun pickReaction(c: HappierClient, sid: String, target: Reactions.Target, emoji: String) {
    // Errors from react reach the caller, since nothing is caught here.
    c.react(sid, target, emoji)
}
