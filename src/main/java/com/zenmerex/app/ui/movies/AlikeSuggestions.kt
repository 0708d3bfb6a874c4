package com.zenmerex.app.ui.movies

import androidx.compose.runtime.State
import com.zenmerex.app.core.kv.SealedKvItems
import com.zenmerex.app.core.movies.MovieImport
import com.zenmerex.app.core.movies.MovieItem

/**
 * Saved movies that look the same as [item] - at most three. Empty when nothing on the list
 * matches.
 */
fun alikeSuggestions(item: MovieItem, stored: State<Map<String, SealedKvItems.Stored<MovieItem>>>): List<MovieItem> =
  MovieImport.alike(item, stored.value.values.map { it.item }).take(3)
