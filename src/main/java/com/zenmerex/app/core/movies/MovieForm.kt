/*
 * Lists the forms a catalog can be narrowed to, each with a display title, and checks a found
 * movie against one by its series flag.
 */
package com.zenmerex.app.core.movies

/** Форма работы: всё, фильмы или сериалы. */
enum class MovieForm(val title: String) {
    All("Всё"),
    Films("Фильмы"),
    Series("Сериалы"),
    ;

    fun of(film: FoundMovie): Boolean = when (this) {
        All -> true
        Films -> !film.series
        Series -> film.series
    }

    companion object {
        /**
         * Matches the constant name, not the title; a null or unknown name gives null.
         */
        fun of(name: String?): MovieForm? = entries.firstOrNull { it.name == name }
    }
}
