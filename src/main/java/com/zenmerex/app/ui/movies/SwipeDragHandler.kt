/*
 * Moves a card with pointer drags by adding each delta to dragged and snapping the offset there.
 * On release the summed position and threshold may pick a status to fling toward. Otherwise, and
 * on cancel, the card springs back to center. Nothing moves once thrown is set.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.zenmerex.app.core.movies.MovieStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeDragHandler(
    private val swipe: SwipeState,
    private val threshold: Float,
    private val scope: CoroutineScope,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                // Decide a status from the drag position; otherwise spring back to the center.
                val decided: MovieStatus? =
                    if (swipe.thrown == null) SwipeState.at(swipe.dragged.x, swipe.dragged.y, threshold) else null
                scope.launch {
                    // The status is picked before launching, but thrown is checked again inside
                    // the coroutine, since it may change in between.
                    when {
                        decided != null -> swipe.fling(decided)
                        swipe.thrown == null -> {
                            // Clearing dragged first makes the next drag start from the center
                            // rather than from the released position.
                            swipe.dragged = Offset.Zero
                            swipe.offset.animateTo(Offset.Zero, spring())
                        }
                    }
                }
            },
            onDragCancel = {
                scope.launch {
                    if (swipe.thrown == null) {
                        swipe.dragged = Offset.Zero
                        swipe.offset.animateTo(Offset.Zero, spring())
                    }
                }
            },
        ) { change, drag ->
            change.consume()
            if (swipe.thrown == null) {
                swipe.dragged = swipe.dragged + drag
                // Copied to a local so the launched snap uses this event's position even if later
                // deltas update dragged first.
                val to = swipe.dragged
                scope.launch { swipe.offset.snapTo(to) }
            }
        }
    }
}
