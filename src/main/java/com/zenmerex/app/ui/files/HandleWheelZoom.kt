/*
 * Waits for scroll events and turns each nonzero vertical delta into a scale multiplier through
 * wheelZoom. That multiplier is applied through zoomTo, anchored at the first pointer's position.
 * The loop never returns normally and ends only when its coroutine stops.
 */
package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

import com.zenmerex.app.ui.wheelZoom

import kotlinx.coroutines.Job

/**
 * Mouse wheel / trackpad scroll zooms in and out, anchored at the cursor.
 */
internal suspend fun AwaitPointerEventScope.handleWheelZoom(
    tapZoom: MutableState<Job?>,
    scale: MutableFloatState,
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    turn: Int,
    b: ImageBitmap,
) {
    while (true) {
        val e = awaitPointerEvent()
        if (e.type != PointerEventType.Scroll) continue
        val dy = e.changes.firstOrNull()?.scrollDelta?.y ?: continue
        // A zero vertical delta, as from a purely horizontal scroll, is skipped before the tap
        // zoom is cancelled, so it leaves everything untouched.
        if (dy == 0f) continue
        tapZoom.value?.cancel()                              // a manual scroll cancels any auto-zoom
        zoomTo(onZoom, offset, scale, turn, b, size, scale.floatValue * wheelZoom(dy), e.changes.first().position)
        e.changes.forEach { it.consume() }
    }
}
