package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/**
 * Where things sit for one spot at the table: the face, the fan, the row of cards,
 * the total and the bubble.
 */
class Spot21(
    val face: Offset,
    val faceSize: Float,
    val fan: Offset?,
    val fanW: Float,
    val rowX: Float,
    val rowY: Float,
    val rw: Float,
    val per: Int,
    val gap: Float,
    val lgap: Float,
    val tot: Offset,
    val totSize: Float,
    val bubble: Offset,
    val bubbleAbove: Boolean = false,
    val bubbleRight: Boolean = false,
) {
    /**
     * Cards wrap after [per] to a row, and rows step down by rw * 1.4 + lgap. For example, per = 5
     * and i = 7 gives column 2, row 1. A [per] of zero throws.
     */
    fun cardAt(i: Int): Offset = Offset(
        rowX + i % per * (rw + gap),
        rowY + (i / per) * (rw * 1.4f + lgap),
    )
}
