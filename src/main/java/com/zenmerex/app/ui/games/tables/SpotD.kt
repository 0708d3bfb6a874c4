package com.zenmerex.app.ui.games.tables

import androidx.compose.ui.geometry.Offset

/**
 * Where things sit for one spot on the board: the face, the fan and its angle, and the bubble.
 */
class SpotD(
    val face: Offset,
    val size: Float,
    val fan: Offset,
    val fanW: Float,
    val fanAngle: Float,
    val bubble: Offset,
    bubbleOnLeft: Boolean = false,
) {
    /** The bubble hangs from its right edge, to the left of [bubble]. */
    val bubbleRight = bubbleOnLeft
}
