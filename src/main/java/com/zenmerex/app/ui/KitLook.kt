package com.zenmerex.app.ui

/** Per-feature shape choices. */
data class KitLook(
    val softTiles: Boolean = false,
    val textDialogButtons: Boolean = false,
    val titlesWrap: Boolean = false,
) {
    companion object {
        /**
         * Games turns on all three; the defaults leave every option off.
         */
        val Games = KitLook(softTiles = true, textDialogButtons = true, titlesWrap = true)
        // Второе имя [Games]; на JVM у обоих был бы один getGames().
        @get:JvmName("gamesLook")
        val games get() = Games
    }
}
