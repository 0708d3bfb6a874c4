package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieDeck
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.movies.MovieShelf

/**
 * Где сейчас пользователь внутри фильмов. [code] превращает место в строковый ключ, [of] —
 * восстанавливает его обратно.
 */
sealed interface MoviesPlace {
    data object Home : MoviesPlace

    /** Просмотр одной полки. */
    data class Shelf(val shelf: MovieShelf) : MoviesPlace

    /** Выбор из колоды в режиме [mode]. */
    data class Pick(val mode: MovieDeck.Mode) : MoviesPlace

    /** Поиск фильма для полки; [search] — флаг режима поиска. */
    data class Find(val shelf: MovieShelf, val search: Boolean = false) : MoviesPlace

    /** Открытая карточка фильма. */
    data class Film(
        val id: String? = null,
        val wikidata: Long? = null,
        val title: String = "",
        val year: Int? = null,
        val deck: String? = null,
        val mode: MovieDeck.Mode? = null,
        // Внешние идентификаторы фильма.
        val kinopoiskId: Long? = null,
        val imdbId: String? = null,
    ) : MoviesPlace

    companion object {
        /**
         * Fields must not contain this character: split in of() would cut such a title into extra
         * parts and shift every later field.
         */
        private const val SEP = '\u001f'

        /**
         * Запись для карточки из найденного фильма. [id] берётся из [item], [wikidata] — из
         * [found], а если её там нет, то из [item]; внешние идентификаторы не заполняются.
         */
        fun film(
            found: FoundMovie,
            item: MovieItem?,
            deck: String? = null,
            mode: MovieDeck.Mode? = null,
        ): Film = Film(
            id = item?.id,
            wikidata = found.wikidata ?: item?.wikidata,
            title = found.title,
            year = found.year,
            deck = deck,
            mode = mode,
        )

        /** Строковый ключ для [MoviesPlace], обратный [of]. */
        fun code(place: MoviesPlace): String = when (place) {
            // The order of the film fields must match the indices read back in of().
            Home -> "home"
            is Shelf -> "shelf$SEP${place.shelf.name}"
            is Pick -> "pick$SEP${place.mode.name}"
            is Find -> "find$SEP${place.shelf.name}${if (place.search) "${SEP}search" else ""}"
            is Film -> listOf(
                "film", place.id.orEmpty(), place.wikidata?.toString().orEmpty(), place.title,
                place.year?.toString().orEmpty(), place.deck.orEmpty(), place.mode?.name.orEmpty(),
                place.kinopoiskId?.toString().orEmpty(), place.imdbId.orEmpty(),
            ).joinToString(SEP.toString())
        }

        /**
         * Returns null for an unknown tag, an unknown shelf or mode, or a film record with fewer
         * than 7 parts. Film(title = "X") encodes as "film", "", "", "X" and five more empty
         * fields, which is 9 parts.
         */
        fun of(code: String): MoviesPlace? {
            // Splitting an empty string yields one empty part, so p[0] always exists and falls
            // through to null.
            val p = code.split(SEP)
            return when (p[0]) {
                "home" -> Home
                "shelf" -> MovieShelf.of(p.getOrNull(1))?.let { Shelf(it) }
                "pick" -> ofMode(p.getOrNull(1))?.let { Pick(it) }
                "find" -> MovieShelf.of(p.getOrNull(1))?.let { Find(it, p.getOrNull(2) == "search") }
                "film" -> if (p.size < 7) null else Film(
                    id = p[1].ifEmpty { null },
                    wikidata = p[2].toLongOrNull(),
                    title = p[3],
                    year = p[4].toIntOrNull(),
                    deck = p[5].ifEmpty { null },
                    mode = ofMode(p[6]),
                    // Поля с 7-го значения необязательны: более короткие записи
                    // декодируются с null-идентификаторами, а не отбрасываются.
                    kinopoiskId = p.getOrNull(7)?.toLongOrNull(),
                    imdbId = p.getOrNull(8)?.ifEmpty { null },
                )
                else -> null
            }
        }

        /**
         * Matches the exact enum name, so null, an empty string or an unknown name gives null.
         */
        private fun ofMode(s: String?): MovieDeck.Mode? =
            MovieDeck.Mode.entries.firstOrNull { it.name == s }
    }
}
