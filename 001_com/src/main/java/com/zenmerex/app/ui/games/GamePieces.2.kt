package com.zenmerex.app.ui.games

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Dp

/** Draws one game piece of the given square [size]. */
@Composable
fun GamePiece(type: Char, white: Boolean, size: Dp, modifier: Modifier = Modifier, set: String? = null) {
    // Both paths draw at the origin sized to minDimension, so a piece fits the shorter side if the
    // modifier makes the canvas non-square.
    Canvas(modifier.size(size)) {
        // The && short-circuits, so drawSetPiece runs only when set is non-null; its Boolean
        // result decides whether the built-in fallback draws.
        val drawn = set != null &&
            with(PieceArt) { drawSetPiece(set, type, white, Offset.Zero, this@Canvas.size.minDimension) }
        // Fall back to the built-in pieces when no set is given or the set has no art for this piece
        if (!drawn)
            with(GamePieces) { drawPiece(type, white, Offset.Zero, this@Canvas.size.minDimension) }
    }
}
