package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog
import com.zenmerex.app.core.movies.MovieImport
import com.zenmerex.app.core.movies.MovieIndex
import com.zenmerex.app.core.movies.MovieItem
import kotlin.math.abs

/**
 * The edit box's suggestions for what the user is typing: up to five catalog films matching
 * the name (within a year of the typed year, when one is typed), and up to five saved movies
 * alike the draft, minus those the catalog hits already show.
 */
fun editSuggestions(
  catalog: LoadedCatalog?,
  yearValue: Int?,
  list: List<MovieItem>,
  name: MutableState<String>,
  original: MutableState<String>,
  index: MovieIndex,
): Pair<List<FoundMovie>, List<MovieItem>> {
  // Twenty hits are fetched before the year filter so five can remain. Typing 1999 keeps 1998 to
  // 2000, and films with no year always pass.
  val catalogHits = (catalog?.search(name.value, 20) ?: emptyList()).filter { film ->
    yearValue == null || film.year == null || abs(film.year - yearValue) <= 1
  }.take(5)
  val original = original.value.trim().ifEmpty { null }
  // This draft is only compared, never saved, so its id and stamps stay blank.
  val draft = MovieItem(
    id = "", title = name.value.trim(), original = original, year = yearValue,
    createdAt = 0, updatedAt = 0,
  )
  // Saved movies a catalog hit already maps to are dropped, so nothing shows twice.
  val newlySeen = catalogHits.mapNotNull { index.find(it)?.id }.toSet()
  val saved = MovieImport.alike(draft, list).filter { it.id !in newlySeen }.take(5)
  return catalogHits to saved
}
