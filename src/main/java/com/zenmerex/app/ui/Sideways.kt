/*
 * Builds horizontal scrolling from edge fades, wheel scrolling, an optional mouse drag and, for a
 * ScrollState only, horizontalScroll itself. The drag detector reads events in the Initial pass,
 * so it sees them before children do. It starts dragging once the pointer has moved past the touch
 * slop, mostly sideways. It then feeds each x delta to the scrollable state and consumes the
 * change.
 */
package com.zenmerex.app.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import kotlin.math.abs

/**
 * Scroll horizontally. Carries the edge fades, the horizontal wheel, the mouse drag (with [drag])
 * and the scrolling itself.
 */
fun Modifier.sideways(state: ScrollState, drag: Boolean = true): Modifier =
    fadingEdges(state).wheelSideways(state)
        .then(if (drag) Modifier.mouseDragSideways(state) else Modifier)
        .horizontalScroll(state)

/**
 * No horizontalScroll is added here; a LazyListState gets only the fades, the wheel and the drag.
 */
fun Modifier.sideways(state: LazyListState, drag: Boolean = true): Modifier =
    fadingEdges(state).wheelSideways(state)
        .then(if (drag) Modifier.mouseDragSideways(state) else Modifier)

/** Scroll under a primary-button mouse drag that moves sideways past the touch slop. */
internal fun Modifier.mouseDragSideways(state: ScrollableState): Modifier =
    pointerInput(state) {
        awaitEachGesture {
            // Because of requireUnconsumed = false, a press that a child has already consumed
            // still starts the gesture.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Touch presses and presses without the primary button end the gesture at once.
            if (down.type != PointerType.Mouse || !currentEvent.buttons.isPrimaryPressed) return@awaitEachGesture
            val slop = viewConfiguration.touchSlop
            var dragging = false
            while (true) {
                val event = awaitPointerEvent(PointerEventPass.Initial)
                // If the pointer goes missing from the event, the gesture ends.
                val change = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                if (!change.pressed) {
                    // A drag consumes its own release.
                    if (dragging) change.consume()
                    return@awaitEachGesture
                }
                if (!dragging) {
                    val moved = change.position - down.position
                    when {
                        // With a slop of 8, a move of (10, 3) starts dragging, (2, 9) ends the
                        // gesture as vertical, and (5, 5) keeps waiting.
                        abs(moved.x) > slop && abs(moved.x) > abs(moved.y) -> dragging = true
                        abs(moved.y) > slop -> return@awaitEachGesture
                        else -> continue
                    }
                }
                // Dragging right by 20 px dispatches -20, so the content follows the pointer;
                // consuming the change keeps children from reacting.
                state.dispatchRawDelta(-(change.position.x - change.previousPosition.x))
                change.consume()
            }
        }
    }
