package com.zenmerex.app.ui

import androidx.compose.foundation.relocation.BringIntoViewResponder
import androidx.compose.foundation.relocation.bringIntoViewResponder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

/** Stops bring-into-view requests from inside this element from scrolling its parents: the
 *  requested rect is clipped to the part that is already visible, and the responder itself
 *  does no scrolling. */
@Composable
fun Modifier.keepsScrollOnSelection(): Modifier {
    // A one-slot array keeps the latest coordinates without causing recomposition.
    val bounds = remember { arrayOfNulls<LayoutCoordinates>(1) }
    val responder = remember {
        object : BringIntoViewResponder {
            override fun calculateRectForParent(localRect: Rect): Rect {
                // Before the first placement or after detaching, the request passes through
                // unchanged.
                val coords = bounds[0]?.takeIf { it.isAttached } ?: return localRect
                val window = coords.boundsInWindow()
                // Converts the on-screen bounds back to local space so they can be intersected
                // with localRect.
                val ours = Rect(coords.windowToLocal(window.topLeft), coords.windowToLocal(window.bottomRight))
                val seen = localRect.intersect(ours)
                // If nothing overlaps, the target is fully off-screen, so the original rect is
                // kept.
                return if (seen.width > 0f && seen.height > 0f) seen else localRect
            }
            override suspend fun bringChildIntoView(localRect: () -> Rect?) {}
        }
    }
    // The coordinates are captured before the responder so it sees the current bounds.
    return onGloballyPositioned { bounds[0] = it }.bringIntoViewResponder(responder)
}
