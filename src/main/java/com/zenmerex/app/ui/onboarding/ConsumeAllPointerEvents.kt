package com.zenmerex.app.ui.onboarding

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Поглощает все касания, чтобы демо-снимок не реагировал на жесты.
internal suspend fun AwaitPointerEventScope.consumeAllPointerEvents() {
    // Never returns. It ends only when the pointer-input coroutine is cancelled.
    while (true) awaitPointerEvent().changes.forEach { it.consume() }
}
