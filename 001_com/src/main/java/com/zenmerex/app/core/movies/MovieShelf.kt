package com.zenmerex.app.core.movies

/**
 * A shelf of movies: its title, the status it stands for and the statuses
 * of the movies it shows ([has]).
 */
enum class MovieShelf(
    val title: String,
    val status: MovieStatus,
    val statuses: Set<MovieStatus> = setOf(status)
) {
    Want("Хочу посмотреть", MovieStatus.Want),
    /**
     * Watched also lists Rewatch movies, so a rewatch movie shows both on this shelf and on
     * Rewatch.
     */
    Watched("Просмотренные", MovieStatus.Watched, setOf(MovieStatus.Watched, MovieStatus.Rewatch)),
    Rewatch("Посмотреть ещё раз", MovieStatus.Rewatch),
    Unsure("Не помню", MovieStatus.Unsure),
    Skip("Не смотрел", MovieStatus.Skip);

    /** Whether the movie belongs on this shelf: it is marked and its state is one of [statuses]. */
    fun has(m: MovieItem): Boolean = !m.unmarked && m.state in statuses

    /**
     * The order a shelf shows its movies in. The seen shelves are sorted by
     * the setting; the others show the most recently updated first.
     */
    fun order(items: Collection<MovieItem>, sort: MovieSort): List<MovieItem> =
        if (seen) {
            // Only Watched and Rewatch reach here, since every status they list is seen.
            sort.sorted(items)
        } else {
            items.sortedWith(compareByDescending<MovieItem> { it.updatedAt }.thenBy { it.title })
        }

    /** Whether every status of this shelf counts as seen. */
    val seen: Boolean
        get() = statuses.all { it.seen }

    companion object {
        /**
         * Matches the enum name, not the title; a null or unknown name gives null.
         */
        fun of(name: String?): MovieShelf? = entries.firstOrNull { it.name == name }
    }
}
