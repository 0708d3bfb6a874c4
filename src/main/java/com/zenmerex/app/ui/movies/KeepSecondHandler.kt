package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * The save handler [item] is edited with: each change is passed on to [keep].
 */
fun keep(item: MovieItem, client: HappierClient): ((MovieItem) -> MovieItem) -> Unit =
  { change -> keep(item, client, change) }
