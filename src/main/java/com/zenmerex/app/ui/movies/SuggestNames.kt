/*
 * Reads the query's current text and passes it, with the names, to suggest, returning its list as
 * is.
 */
package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.MovieName

internal suspend fun suggestNames(
    suggest: (String, List<MovieName>) -> List<MovieName>,
    names: List<MovieName>,
    query: MutableState<String>,
): List<MovieName> = suggest(query.value, names)
