/*
 * Toggles an assistant's pin by sending the inverse of now.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

suspend fun setAssistantPinned(c: HappierClient, key: String, now: Boolean) = c.setAssistantPinned(key, !now)
