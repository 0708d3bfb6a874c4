/*
 * Holds a board, the side to move and an optional check value, with equality comparing array
 * contents instead of array references.
 */
package com.zenmerex.app.core.games

data class GamePosition(
    val board: CharArray,
    val turn: Side,
    val check: Int? = null,
) {
    override fun equals(other: Any?): Boolean =
        other is GamePosition && board.contentEquals(other.board) &&
            turn == other.turn && check == other.check

    override fun hashCode(): Int = board.contentHashCode() * 31 + turn.hashCode()
}
