package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

// Watch counts belong to another model of the film list (MovieItem has no seenCount), so these
// stay out of the build.

/**
 * Only seenCount changes in the copy; a null n sets it to null, and every other field is carried
 * over from the item.
 */
private fun copyWithCount(n: Int?, it: MovieItem) = it.copy(seenCount = n)

/**
 * The lambda works on the item keep passes in, not on the captured item.
 */
private fun keepCount(item: MovieItem, client: HappierClient, n: Int?) =
    keep(item, client) { copyWithCount(n, it) }


private fun copyWithCountOther(n: Int?, it: MovieItem) = it.copy(seenCount = n)

private fun keepCountOther(item: MovieItem, client: HappierClient, n: Int?) =
    keep(item, client) { copyWithCountOther(n, it) }

