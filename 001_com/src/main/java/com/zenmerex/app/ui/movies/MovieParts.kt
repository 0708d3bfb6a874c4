package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.text.ruPlural

/** A count of films in words: «1 фильм», «3 фильма», «12 фильмов». */
internal fun films(n: Int): String = "$n " + ruPlural(n, "фильм", "фильма", "фильмов")
