/*
 * Builds a suspend callback that forks session id just before sequence sq, saves the user item's
 * text as the child session's draft, then opens the child.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * The fork point is sq minus one, floored at zero: sq 5 forks at 4, and sq 0 stays 0. The item
 * must be a ChatItem.User, and that cast runs only after the fork is created.
 */
@JvmSynthetic
internal fun forkSessionLambda(sq: Long, prefs: AppPrefs, item: ChatItem, onOpenSession: (String) -> Unit): suspend (HappierClient, String) -> Unit = { c, id ->
    val child = c.forkSession(id, (sq - 1).coerceAtLeast(0))
    prefs.setDraft(child, (item as ChatItem.User).text)
    onOpenSession(child)
}
