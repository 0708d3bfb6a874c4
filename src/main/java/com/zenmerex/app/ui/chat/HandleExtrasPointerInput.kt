/*
 * Runs the right-press extras reset inside a pointer-input block and suspends until that block is
 * cancelled.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.handleExtrasPointerInput(
    extras: MutableState<List<MessageAction>>,
) {
    awaitPointerEventScope {
        closeExtrasOnRightPress(extras)
    }
}
