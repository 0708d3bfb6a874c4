/*
 * Loops forever over Initial-pass pointer events and turns each scroll event into a zoom around
 * the first change's position, consuming all changes so later passes skip them.
 */
package com.zenmerex.app.ui.common

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import com.zenmerex.app.ui.AvatarCropViewport

import kotlin.math.exp

/** Колесо/тачпад: зум вокруг позиции указателя. */
internal suspend fun AwaitPointerEventScope.awaitAvatarCropScrollZoom(
    viewport: AvatarCropViewport,
) {
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type != PointerEventType.Scroll) continue
        val change = event.changes.firstOrNull() ?: continue
        val dy = event.changes.sumOf { it.scrollDelta.y.toDouble() }.toFloat()
        viewport.zoomStart(change.position) // референс до первого шага
        // For dy = 1 the factor is exp(-0.15) ≈ 0.86, which zooms out; the factor is clamped to
        // 0.2..5.
        viewport.zoom(exp(-dy * 0.15f).coerceIn(0.2f, 5f), change.position)
        event.changes.forEach { it.consume() }
    }
}
