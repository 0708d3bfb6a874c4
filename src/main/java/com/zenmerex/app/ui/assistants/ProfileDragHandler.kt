/*
 * Lets a profile sheet be pulled down from the top of its content: drags move an offset animation,
 * and on release the sheet either dismisses or springs back.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun PointerInputScope.handleProfileDrag(
    scope: CoroutineScope,
    drag: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
    atTop: () -> Boolean,
) {
    detectVerticalDragGestures(
        onDragEnd = { scope.launch { snapBackOrDismiss(drag, onDismiss) } },
        onDragCancel = { scope.launch { snapBack(drag) } },
    ) { c, dy ->
        if (atTop() && (dy > 0f || drag.value > 0f)) {
            // Consuming the change keeps the content under the sheet from also handling it.
            c.consume()
            scope.launch { snapDragBy(drag, dy) }
        }
    }
}
