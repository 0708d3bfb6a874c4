/*
 * Tracks one touch gesture from the first press until every finger lifts. While pinching or
 * zoomed, each event cancels any tap zoom and hands the new scale, plus the previous and current
 * finger centroids, to zoomTo along with the shared offset and scale states.
 */
package com.zenmerex.app.ui.files

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.isSpecified
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import kotlinx.coroutines.Job

/**
 * Two-finger pinch (and one-finger pan when zoomed): keeps the midpoint point stationary.
 * Changes are consumed only while pinching or zoomed; when unzoomed, single-finger
 * changes are left unconsumed.
 */
internal suspend fun AwaitPointerEventScope.handlePinchZoom(
    tapZoom: MutableState<Job?>,
    scale: MutableFloatState,
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    turn: Int,
    b: ImageBitmap,
) {
    // Consumed downs count too, so a press that another handler already took still starts tracking
    // here.
    awaitFirstDown(requireUnconsumed = false)
    do {
        val event = awaitPointerEvent()
        val fingers = event.changes.count { it.pressed }
        if (fingers >= 2 || scale.floatValue > 1f) {
            tapZoom.value?.cancel()                          // a manual gesture cancels any auto-zoom
            val from = event.calculateCentroid(useCurrent = false)
            val to = event.calculateCentroid(useCurrent = true)
            // A centroid is unspecified when no finger was pressed in that frame, for example on
            // the event where the last finger lifts.
            if (from.isSpecified && to.isSpecified) {
                // calculateZoom is the current finger spread divided by the previous one, so
                // spreading from 100 to 120 px at scale 1.5 asks for 1.8.
                zoomTo(
                    onZoom, offset, scale, turn, b, size,
                    scale.floatValue * event.calculateZoom(),
                    from,
                    to,
                )
            }
            event.changes.forEach { if (it.positionChanged()) it.consume() }
        }
    } while (event.changes.any { it.pressed })
}
