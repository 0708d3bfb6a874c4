/*
 * Lays resize handles over a box: four 6 dp strips along the sides and four 12 dp squares at the
 * corners, each showing the matching AWT resize cursor on hover. Pressing a handle calls start
 * with that handle's integer code and the press point, while drag and end go to floatingDrag
 * unchanged.
 */
package com.zenmerex.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import java.awt.Cursor
import java.awt.Point

/**
 * Runs only in a BoxScope, so each handle aligns to that Box's bounds.
 */
@Composable
internal fun BoxScope.FloatingResizeEdges(start: (Int, Point) -> Unit, drag: () -> Unit, end: () -> Unit) {
    @Composable
    fun edge(alignment: Alignment, hit: Int, cursor: Int, modifier: Modifier) {
        // remember keyed on start and hit keeps one start lambda across recompositions, so
        // floatingDrag gets a new callback only when start or hit changes.
        Box(
            Modifier.align(alignment).then(modifier).pointerHoverIcon(PointerIcon(Cursor(cursor)))
                .floatingDrag(remember(start, hit) { { at: Point -> start(hit, at) } }, drag, end)
        )
    }
    edge(Alignment.TopCenter, 12, Cursor.N_RESIZE_CURSOR, Modifier.fillMaxWidth().height(6.dp))
    edge(Alignment.BottomCenter, 15, Cursor.S_RESIZE_CURSOR, Modifier.fillMaxWidth().height(6.dp))
    edge(Alignment.CenterStart, 10, Cursor.W_RESIZE_CURSOR, Modifier.fillMaxHeight().width(6.dp))
    edge(Alignment.CenterEnd, 11, Cursor.E_RESIZE_CURSOR, Modifier.fillMaxHeight().width(6.dp))
    // Corners come after the side strips, so in this Box they sit on top and take pointer input
    // where they overlap the strip ends.
    edge(Alignment.TopStart, 13, Cursor.NW_RESIZE_CURSOR, Modifier.size(12.dp))
    edge(Alignment.TopEnd, 14, Cursor.NE_RESIZE_CURSOR, Modifier.size(12.dp))
    edge(Alignment.BottomStart, 16, Cursor.SW_RESIZE_CURSOR, Modifier.size(12.dp))
    edge(Alignment.BottomEnd, 17, Cursor.SE_RESIZE_CURSOR, Modifier.size(12.dp))
}
