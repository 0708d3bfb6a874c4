package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.Offset

/** Угол клетки доски по её номеру; см. boardCorner. */
private class CornerOffset(
    private val flipped: Boolean,
    private val cell: Float,
) : (Int) -> Offset {
    /**
     * Argument order is flipped then cell, unlike boardCenter.
     */
    override fun invoke(file: Int): Offset =
        boardCorner(flipped, cell, file)
}
