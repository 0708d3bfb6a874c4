package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.FoundMovie
import com.zenmerex.app.core.movies.LoadedCatalog

/**
 * Up to 20 catalog hits for the query in the search field.
 */
fun searchCatalog(catalog: LoadedCatalog, query: MutableState<String>): List<FoundMovie> = catalog.search(query.value, 20)
