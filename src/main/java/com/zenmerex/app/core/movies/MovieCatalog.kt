package com.zenmerex.app.core.movies

/** Каталог фильмов: отдаёт найденное постранично. */
interface MovieCatalog {
    /** Страница каталога. */
    suspend fun page(page: Int): List<FoundMovie>

    /**
     * То же по фильтру [filter]. Не переопределено — режет полученную страницу.
     */
    suspend fun page(page: Int, filter: MovieFilter): List<FoundMovie> =
        page(page).filter(filter::matches)

    /**
     * Найдётся ли сохранённое в каталоге. `null` — не знает вовсе.
     */
    fun match(item: MovieItem): FoundMovie? = null
}
