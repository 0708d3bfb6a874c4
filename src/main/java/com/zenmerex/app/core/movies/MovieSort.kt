package com.zenmerex.app.core.movies

/**
 * How a shelf of seen movies is ordered.
 */
enum class MovieSort(val title: String) {
    /** The date it was watched, latest on top. */
    Watched("По дате"),

    /** The rating, biggest first — with the date as the tie-breaker. */
    Rating("По оценке");

    fun sorted(items: Collection<MovieItem>): List<MovieItem> {
        // Undated movies use "", the smallest string, so they come last.
        val byDate = compareByDescending<MovieItem> { it.watched ?: "" }
            .thenByDescending { it.createdAt }
            .thenBy { it.title }
        return when (this) {
            Watched -> items.sortedWith(byDate)
            // A missing rating counts as 0.
            Rating -> items.sortedWith(compareByDescending<MovieItem> { it.rating ?: 0 }.then(byDate))
        }
    }

    companion object {
        /**
         * A null or unknown name falls back to Watched.
         */
        fun of(name: String?): MovieSort = entries.firstOrNull { it.name == name } ?: Watched
    }
}
