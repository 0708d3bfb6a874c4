package com.zenmerex.app.ui.movies

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

private fun keepWas(was: Int, item: MovieItem, client: HappierClient) =
    keep(item, client) { withWas(was, it) }


/** Per-card answer stack, shown only in the wide layout. */
@Composable
private fun cardAnswers(wide: Boolean, item: MovieItem, onStatus: (MovieStatus) -> Unit) {
    if (wide) Answers(item, onStatus, Modifier.padding(top = 12.dp))
}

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
