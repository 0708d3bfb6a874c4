/*
 * Turns vertical drags into a panel offset kept in the shared drag Animatable. While the scroll is
 * at the top, downward motion moves the offset. On release, an offset above 160 calls onDismiss
 * and anything smaller animates back to zero; a cancelled gesture also returns to zero.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Deslizar hacia abajo (con el scroll arriba del todo) arrastra el panel y, si se suelta suficientemente abajo, lo cierra. */
internal class AssistantProfileDragHandler(private val scope: CoroutineScope, private val drag: Animatable<Float, AnimationVector1D>, private val onDismiss: () -> Unit, private val scroll: ScrollState) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = { scope.launch { if (drag.value > 160f) onDismiss() else drag.animateTo(0f) } },
            onDragCancel = { scope.launch { drag.animateTo(0f) } },
        ) { change, dy ->
            if (scroll.value == 0 && (dy > 0f || drag.value > 0f)) {
                // Marks the event consumed so that pointer handlers that check consumption skip
                // this drag.
                change.consume()
                // Upward drags count only while the panel is already offset, and the clamp stops
                // at rest: an offset of 10 with dy -30 gives 0, not -20.
                scope.launch { drag.snapTo((drag.value + dy).coerceAtLeast(0f)) }
            }
        }
    }
}
