/*
 * Wraps boardCenter as an (Int) -> Offset function with cell size and flip fixed.
 */
package com.zenmerex.app.ui.games

import androidx.compose.ui.geometry.Offset

private class CenterOffset(
    private val cell: Float,
    private val flipped: Boolean,
) : (Int) -> Offset {
    override fun invoke(key: Int): Offset = boardCenter(cell, flipped, key)
}
