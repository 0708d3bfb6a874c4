package com.zenmerex.app.core.movies

import java.net.URLEncoder

/** Kinopoisk movie page. With the id it's exact; without one, a title search. */
fun kinopoiskUrl(id: Long?, title: String, year: Int?): String =
    if (id != null) "https://www.kinopoisk.ru/film/$id/"
    else "https://www.kinopoisk.ru/index.php?kp_query=" +
            URLEncoder.encode(listOfNotNull(title, year?.toString()).joinToString(" "), "UTF-8")

/** IMDb title page, by its id. */
fun imdbUrl(id: String) = "https://www.imdb.com/title/$id/"
