package com.zenmerex.app.core.movies

import kotlin.math.abs

/**
 * Привязывает [MovieItem] к каталогу.
 *
 * [resolve] ищет фильм в каталоге по wikidata, затем по номерам IMDb и Кинопоиска,
 * затем по названию с учётом года; [apply] дополняет карточку полями найденного
 * [FoundMovie].
 */
object MovieLinker {
    /**
     * A title match still counts as close when its year differs by up to one, so for 2004 the
     * years 2003 to 2005 pass.
     */
    const val YEAR_SLACK = 1

    /** Итог сопоставления одной карточки. */
    sealed interface Link {
        data class Found(val film: FoundMovie) : Link
        data class Choose(val films: List<FoundMovie>) : Link
        data object None : Link
    }

    fun resolve(item: MovieItem, catalog: LoadedCatalog): Link {
        item.wikidata?.let { qid -> catalog.film(qid)?.let { return Link.Found(it) } }

        val byNumber = listOfNotNull(
            item.imdbId?.let { catalog.byImdb(it) },
            item.kinopoiskId?.let { catalog.byKinopoisk(it) },
        ).distinctBy { it.wikidata ?: it.title }
        when {
            byNumber.size == 1 -> return Link.Found(byNumber[0])
            byNumber.size > 1 -> return Link.Choose(byNumber)
        }

        val named = listOfNotNull(item.title, item.original)
            .map { MovieSearch.norm(it) }
            .filter { it.isNotEmpty() }
            .distinct()
            .flatMap { catalog.named(it) }
            .distinctBy { it.wikidata ?: (it.title + it.year) }
            // Опровержение по номерам: найденное по названию не должно спорить с тем,
            // что известно о фильме иначе.
            .filterNot {
                (it.kinopoiskId != null && item.kinopoiskId != null && it.kinopoiskId != item.kinopoiskId) ||
                    (it.imdbId != null && item.imdbId != null && it.imdbId != item.imdbId)
            }

        // Without a year on the item, title matches are only offered as a choice, even when there
        // is just one.
        val year = item.year ?: return if (named.isEmpty()) Link.None else Link.Choose(named)
        val close = named.filter { it.year != null && abs(it.year - year) <= YEAR_SLACK }
        if (close.isEmpty()) {
            val unknown = named.filter { it.year == null }
            return if (unknown.isEmpty()) Link.None else Link.Choose(unknown)
        }
        // A candidate with no year cannot be ruled out, so it is offered alongside the close ones
        // and nothing is picked automatically.
        if (named.any { it.year == null }) return Link.Choose(close + named.filter { it.year == null })
        val exact = close.filter { it.year == year }
        return when {
            exact.size == 1 -> Link.Found(exact[0])
            // With no exact-year match, a lone film one year off is accepted.
            exact.isEmpty() && close.size == 1 -> Link.Found(close[0])
            else -> Link.Choose(close)
        }
    }

    /**
     * Дополняет карточку данными найденного фильма: wikidata берётся из [film],
     * остальные заполненные поля карточки сохраняются, а пустые заполняются из [film].
     */
    fun apply(item: MovieItem, film: FoundMovie): MovieItem = item.copy(
        wikidata = film.wikidata ?: item.wikidata,
        imdbId = item.imdbId ?: film.imdbId,
        kinopoiskId = item.kinopoiskId ?: film.kinopoiskId,
        genres = item.genres ?: film.genres,
        year = item.year ?: film.year,
        director = item.director ?: film.director,
        cast = item.cast ?: film.cast,
        // Оригинал берём, только когда он действительно отличается от названия.
        original = item.original ?: film.original?.takeIf {
            MovieSearch.norm(it) != MovieSearch.norm(item.title)
        },
    )

    data class Report(val linked: Int, val choose: Int, val none: Int)

    /**
     * Привязывает пачку карточек без wikidata к каталогу.
     * Множественный выбор автоматически не разрешается и только подсчитывается.
     */
    fun linkAll(items: Collection<MovieItem>, catalog: LoadedCatalog): Pair<List<MovieItem>, Report> {
        var choose = 0
        var none = 0
        // Already linked items and those flagged notInCatalog are skipped and appear in none of
        // the report counts.
        val updated = items.filter { it.wikidata == null && !it.notInCatalog }
            .mapNotNull { item ->
                when (val link = resolve(item, catalog)) {
                    is Link.Found -> {
                        // Фильм без wikidata привязывать не к чему — считаем его ненайденным.
                        if (link.film.wikidata != null) {
                            apply(item, link.film)
                        } else {
                            none++
                            null
                        }
                    }
                    is Link.Choose -> {
                        choose++
                        null
                    }
                    Link.None -> {
                        none++
                        null
                    }
                }
            }
        return updated to Report(linked = updated.size, choose = choose, none = none)
    }
}
