package com.zenmerex.app.core.games

/**
 * The two outcomes of a game move attempt. Sealed rather than "returns the game
 * or null" so a caller is forced to handle the [Refused] branch.
 */
sealed interface GameChange {
    /** The move applied. [game] is the updated item. */
    data class Done(val game: GameItem) : GameChange

    /** The move was refused. */
    data class Refused(val code: String) : GameChange
}
