package com.zenmerex.app.core.movies

/**
 * A found movie with its optional details, external ids and links.
 */
data class FoundMovie(
    val title: String,              // Russian title
    val original: String? = null,   // original-language title
    val year: Int? = null,
    val watched: String? = null,
    val rating: Int? = null,        // the user's own rating
    val note: String? = null,       // one line of context
    /**
     * A named creator: the director for a film, the showrunner for a series.
     */
    val director: String? = null,
    val cast: String? = null,       // comma-separated
    val kinopoiskId: Long? = null,
    val status: MovieStatus? = null,
    val wikidata: Long? = null,
    val imdbId: String? = null,
    val genres: String? = null,     // comma-joined Russian genre names ("комедия, драма")
    val studio: String? = null,     // production companies, comma-joined
    val ruWiki: String? = null,     // Russian Wikipedia deep link
    val enWiki: String? = null,     // English Wikipedia deep link
    val critics: List<Critic> = emptyList(),
    val studios: List<String> = emptyList(),
    val fame: Int = 0,
    val aliases: String? = null,    // other titles, comma-joined
    val stars: List<String> = emptyList(),  // the whole cast
) {
    /** True when this title is a TV series (has the Russian «сериал» genre). */
    val series: Boolean get() = genres?.split(", ")?.contains(SERIES) == true

    companion object {
        /**
         * Matched as a whole element after splitting genres on ", ", so that exact separator is
         * required; "сериал" inside a longer name or after a bare comma is not detected.
         */
        const val SERIES = "сериал"
    }
}
