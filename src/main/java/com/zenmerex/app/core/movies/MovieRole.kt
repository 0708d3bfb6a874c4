package com.zenmerex.app.core.movies

/** Which credit a name was read from—and with it, the words that find it. */
enum class MovieRole(val title: String) {
    Actor("актёр"),
    Director("режиссёр"),
    Studio("студия");

    /** The names on [film] filed under this credit. */
    fun of(film: FoundMovie): List<String> = when (this) {
        // Only ", " separates names; any other separator leaves one whole name.
        Actor -> film.cast?.split(", ").orEmpty()
        Director -> film.director?.split(", ").orEmpty()
        // The single studio field counts only when the list is empty.
        Studio -> film.studios.ifEmpty { listOfNotNull(film.studio) }
    }

    companion object {
        /**
         * Matches the enum name, not [title]; null or unknown gives null.
         */
        fun of(name: String?): MovieRole? = MovieRole.entries.firstOrNull { it.name == name }
    }
}
