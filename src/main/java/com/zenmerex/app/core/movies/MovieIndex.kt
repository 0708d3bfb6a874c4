package com.zenmerex.app.core.movies

/**
 * Индекс фильмов: находит уже известный фильм по
 * id источника (wikidata/id кинопоиска) или по похожему названию.
 */
class MovieIndex(items: Collection<MovieItem>) {

    private val byWikidata = HashMap<Long, MovieItem>()
    // id кинопоиска может повторяться, поэтому храним все.
    private val byKinopoisk = HashMap<Long, MutableList<MovieItem>>()
    private val byName = HashMap<String, MutableList<MovieItem>>()

    init {
        for (m in items) {
            // Only the first item with a given wikidata id is kept here. Later ones can still be
            // found through the kinopoisk id or name maps.
            m.wikidata?.let { byWikidata.putIfAbsentCompat(it, m) }
            m.kinopoiskId?.let { byKinopoisk.getOrPut(it) { ArrayList() }.add(m) }
            // [names] drops repeats, so a title equal to the original is filed only once under its
            // key.
            for (name in names(m.title, m.original)) {
                byName.getOrPut(name) { ArrayList() }.add(m)
            }
        }
    }

    /** Уже известный фильм для [film] или null, если такого нет. */
    fun find(film: FoundMovie): MovieItem? {
        // A wikidata hit is returned at once, without the [MovieImport.sameFilm] check.
        film.wikidata?.let { w -> byWikidata[w]?.let { return it } }
        // Кандидаты: тот же kinopoisk id или то же название — дальше сверяем
        // специфичным [MovieImport.sameFilm].
        val candidates = buildList {
            // Kinopoisk candidates go first, so they win over name matches. One item can appear
            // twice, which is harmless for firstOrNull.
            film.kinopoiskId?.let { addAll(byKinopoisk[it] ?: emptyList()) }
            for (name in names(film.title, film.original)) {
                addAll(byName[name] ?: emptyList())
            }
        }
        return candidates.firstOrNull { MovieImport.sameFilm(it, film) }
    }

    private companion object {
        // Нормализованные непустые названия без повторов.
        fun names(vararg n: String?): List<String> =
            n.filterNotNull().map(MovieSearch::norm).filter { it.isNotEmpty() }.distinct()

        // Кладёт значение, только если ключа ещё нет.
        fun <K, V> HashMap<K, V>.putIfAbsentCompat(k: K, v: V) {
            if (!containsKey(k)) put(k, v)
        }
    }
}
