/*
 * Turns horizontal drags on the shared-media view into tab switches. Each gesture sums its drag
 * distance, and on release the handler picks the adjacent entry of SharedMediaTab in declaration
 * order, then launches ChatSharedMediaSwitchTab in the given scope.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaTab
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// A horizontal drag past 56dp switches to the neighbouring tab.
internal data class ChatSharedMediaDragHandler(
    val state: SharedMediaViewState,
    val scope: CoroutineScope,
    val before: (@Composable () -> Unit)?,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The distance is reset at each drag start, so it never carries over from one gesture to
        // the next.
        var dx = 0f
        detectHorizontalDragGestures(
            onDragStart = { dx = 0f },
            onHorizontalDrag = { change, amount -> change.consume(); dx += amount },
            onDragEnd = {
                val far = 56.dp.toPx()
                val next = SharedMediaTab.entries.getOrNull(
                    state.tab.ordinal + when {
                        // A leftward drag moves to the next entry; at density 2.625 the threshold
                        // is 147px, so dx = -200 gives offset +1, while on the last tab getOrNull
                        // yields null and nothing happens.
                        dx < -far -> 1
                        dx > far -> -1
                        else -> 0
                    },
                )
                if (next != null && next != state.tab) {
                    // onDragEnd is not a suspend lambda, so the suspending switch must run in a
                    // coroutine.
                    scope.launch {
                        ChatSharedMediaSwitchTab(state, next, before).execute()
                    }
                }
            },
        )
    }
}
