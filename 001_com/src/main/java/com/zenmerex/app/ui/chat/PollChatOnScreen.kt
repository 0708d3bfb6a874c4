/*
 * Drives a produced Boolean state by polling canReadNow, and returns once the chat is unreadable.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import kotlinx.coroutines.delay

private suspend fun ProduceStateScope<Boolean>.pollChatOnScreen(check: State<() -> Boolean>) {
    // 先取一次；不可读时每 250ms 重试，最多 4 次；可读后每 250ms 复查，直到不再可读。
    value = canReadNow(check)
    var tries = 0
    // Post-increment allows exactly four retries; if all fail, value stays false and the second
    // loop is skipped.
    while (!value && tries++ < 4) {
        delay(250)
        value = canReadNow(check)
    }
    while (value) {
        delay(250)
        value = canReadNow(check)
    }
}
