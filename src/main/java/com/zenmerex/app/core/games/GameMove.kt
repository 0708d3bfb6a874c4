package com.zenmerex.app.core.games

/**
 * A move on the board. [path] lists the squares the move walks through, from
 * [from] to [to]; [captured] lists the squares whose pieces it takes.
 */
data class GameMove(
    /** Identifier of the move. */
    val id: String,
    /** Label of the move for display. */
    val text: String,
    val path: List<Int>,
    val captured: List<Int>,
    /** Promotion piece, if the move promotes. */
    val promotion: Char? = null,
    val check: Boolean = false,
) {
    /**
     * Both ends throw on an empty path, so every move needs at least one square.
     */
    val from: Int get() = path.first()
    val to: Int get() = path.last()
    val capture: Boolean get() = captured.isNotEmpty()
}
