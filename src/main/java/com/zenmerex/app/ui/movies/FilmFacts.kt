package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.KinopoiskRating
import com.zenmerex.app.core.movies.WikiFacts

/** Facts about a film: its wiki [facts], its [kinopoisk] rating, and whether they're still being read. */
class FilmFacts(val facts: WikiFacts?, val kinopoisk: KinopoiskRating?, val reading: Boolean)
