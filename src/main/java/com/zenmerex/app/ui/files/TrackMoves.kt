package com.zenmerex.app.ui.files

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

/** Shows the bars while the mouse moves over the surface — mouse only, and only
 *  after it moved more than 6 px from the last recorded position. Watches in
 *  the [PointerEventPass.Initial] pass and counts each move in [moved]. */
internal suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.trackMoves(
    shown: MutableState<Boolean>,
    moved: MutableIntState,
) {
    var last: androidx.compose.ui.geometry.Offset? = null
    while (true) {
        // The Initial pass sees each event before children, so moves count even when content under
        // the pointer consumes them.
        val e = awaitPointerEvent(PointerEventPass.Initial)
        val ch = e.changes.firstOrNull() ?: continue
        if (e.type != PointerEventType.Move || ch.type != PointerType.Mouse) continue
        val prev = last
        // Small moves don't update last, so slow drift adds up until it passes 6 px from the
        // recorded point.
        if (prev != null && (ch.position - prev).getDistance() <= 6f) continue
        last = ch.position
        if (prev == null) continue   // first position is no movement
        shown.value = true
        moved.value++
    }
}
