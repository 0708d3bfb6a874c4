package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.movies.MovieItem
import com.zenmerex.app.core.sync.HappierClient

/**
 * Merges [item] and [other] - [item] survives when [keepThis], else [other] does - and sets
 * [failed] when the server didn't take it. [onRemoved] runs only when [item] was the one
 * merged away.
 */
suspend fun mergeAlike(
  keepThis: Boolean,
  client: HappierClient,
  item: MovieItem,
  other: MovieItem,
  onRemoved: () -> Unit,
  failed: MutableState<Boolean>,
) {
  // The first id passed is the one kept, so the order swaps with keepThis.
  val merged = if (keepThis) client.movies.mergeSoon(item.id, other.id).await()
  else client.movies.mergeSoon(other.id, item.id).await()
  if (merged) {
    // Only when item itself was merged away, since it no longer exists.
    if (!keepThis) onRemoved()
  } else failed.value = true
}
