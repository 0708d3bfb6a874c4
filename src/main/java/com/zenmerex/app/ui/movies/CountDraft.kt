/*
 * Counts the draft filter with the supplied count function and returns its result.
 */
package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieFilter

internal suspend fun countDraft(count: (MovieFilter) -> Int, draft: MovieFilter): Int =
    count(draft)
