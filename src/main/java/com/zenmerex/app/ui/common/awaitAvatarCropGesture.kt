/*
 * Handles one touch gesture from first down until every pointer lifts, driving the viewport. The
 * first down may claim a resize handle. With one pointer pressed, the gesture resizes with that
 * handle or pans. With two or more, it drops the handle and zooms around the centroid. Moved
 * changes are consumed on each event, and the gesture ends at once if any change arrives already
 * consumed.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

import com.attafitamim.krop.core.crop.DragHandle
import com.zenmerex.app.ui.AvatarCropViewport

/** Распознаёт pan / pinch / перетаскивание ручки через стандартные Compose-хелперы. */
internal suspend fun AwaitPointerEventScope.awaitAvatarCropGesture(
    viewport: AvatarCropViewport,
    padding: Float,
) {
    val first = awaitFirstDown(requireUnconsumed = false)
    // A null result makes single-pointer moves pan instead of resize.
    var activeHandle: DragHandle? = viewport.beginResize(first.position, padding)
    while (true) {
        val event = awaitPointerEvent()
        val down = event.changes.count { it.pressed }
        if (event.changes.any { it.isConsumed }) return
        when {
            down > 1 -> {
                // Nothing sets the handle again, so after a pinch, lifting back to one finger
                // pans.
                activeHandle = null
                viewport.zoomStart(event.calculateCentroid(useCurrent = false))
                viewport.zoom(event.calculateZoom(), event.calculateCentroid(useCurrent = true))
            }
            down == 1 -> {
                val position = event.changes.first { it.pressed }.position
                val handle = activeHandle
                if (handle != null) {
                    viewport.resize(handle, position)
                } else {
                    viewport.pan(event.calculatePan())
                }
            }
        }
        event.changes.filter { it.positionChanged() }.forEach { it.consume() }
        if (event.changes.none { it.pressed }) return
    }
}
