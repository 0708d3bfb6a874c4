/*
 * Toggles a session's pin: the pins map is read when the action runs, so an id not in it gets
 * pinned and an id already in it gets unpinned.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import com.zenmerex.app.core.sync.HappierClient

internal fun setPinnedAction(pinsDelegate: State<Map<String, Long>>): suspend (HappierClient, String) -> Unit =
    { c, id -> c.setPinned(id, !pinsDelegate.value.containsKey(id)) }
