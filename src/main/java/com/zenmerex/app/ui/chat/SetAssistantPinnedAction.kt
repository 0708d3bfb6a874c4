package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

// now — текущее состояние закрепления, передаётся обратное значение.
internal fun setAssistantPinnedAction(key: String, now: Boolean): suspend (HappierClient, String) -> Unit =
    { c, _ -> c.setAssistantPinned(key, !now) }
