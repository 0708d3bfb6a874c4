package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.MovieItem

/**
 * A found film and the matching saved [item], when it's on the list.
 */
internal class Found(val film: FoundMovie, val item: MovieItem?) {
  /**
   * The row identity: the saved movie's id, else the film's Wikidata id, else its
   * title|year.
   */
  val key: String
    get() = item?.id ?: film.wikidata?.let { "wd:${it.toLong()}" } ?: "${film.title}|${film.year}"
}
