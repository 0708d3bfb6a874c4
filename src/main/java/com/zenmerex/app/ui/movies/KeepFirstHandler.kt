package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Saves [item] as [change] leaves it, stamped with the current time.
 */
fun keep(item: MovieItem, client: HappierClient, change: (MovieItem) -> MovieItem) {
  // One timestamp serves as both updatedAt and the record time, so they agree.
  val now = System.currentTimeMillis()
  client.movies.recordAnswerSoon(change(item).copy(updatedAt = now), now)
}
