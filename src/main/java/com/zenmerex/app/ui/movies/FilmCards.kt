package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FilmLinks
import com.zenmerex.app.core.sync.HappierClient

/** What a film's card needs: the client, and how to open one of its links. */
class FilmCards(
    val client: HappierClient,
    val open: (FilmLinks.Link) -> Unit,
)
