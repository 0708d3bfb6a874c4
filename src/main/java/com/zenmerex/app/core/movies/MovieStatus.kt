package com.zenmerex.app.core.movies

/**
 * The status of a film, with the key it is stored under and its title.
 */
enum class MovieStatus(val key: String, val title: String) {
    Watched("watched", "Смотрел"),
    Want("want", "Хочу"),
    Rewatch("rewatch", "Ещё раз"),
    Unsure("unsure", "Не помню"),
    Skip("skip", "Не смотрел");

    /** `rewatch` counts as seen too. */
    val seen: Boolean get() = this == Watched || this == Rewatch

    companion object {
        /**
         * Looks up the stored key, not the enum name; a null or unknown key gives null.
         */
        fun of(key: String?): MovieStatus? = entries.find { it.key == key }
    }
}
