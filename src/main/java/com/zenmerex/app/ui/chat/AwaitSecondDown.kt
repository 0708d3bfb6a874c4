/*
 * Waits for the next pointer press, seen in the Initial pass before descendant handlers.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/**
 * Setting requireUnconsumed to false lets a press that another handler already consumed still
 * count.
 */
internal suspend fun AwaitPointerEventScope.awaitSecondDown() =
    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
