package com.zenmerex.app.core.games

/** How a finished game ended. */
data class GameEnd(
    /** The winner, or `null` for a draw. */
    val winner: Side?,
    /** Why it ended. */
    val reason: String,
)
