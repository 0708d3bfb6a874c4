package com.zenmerex.app.ui.games

/**
 * Places the Games shell can be on.
 */
sealed interface GamesPlace {
    /** The home place. */
    data object Home : GamesPlace

    /** The place of a given game. */
    data class Of(val game: PlayGame) : GamesPlace

    /** A game, identified by its id. */
    data class Game(val id: String) : GamesPlace

    /** The settings place. */
    data object Settings : GamesPlace

    /**
     * These places carry no data, so each is a single instance that compares equal and prints its
     * bare name.
     */
    data object SideSet : GamesPlace

    data object Look : GamesPlace

    data object Models : GamesPlace

    /** The all-games place. */
    data object All : GamesPlace

    /** The achievements place. */
    data object Achievements : GamesPlace
}
