package com.zenmerex.app.ui.movies

import com.zenmerex.app.core.movies.MovieStatus

/** Fling the card through [SwipeState] toward the given [status]. */
internal suspend fun flingStatus(swipe: SwipeState, status: MovieStatus) {
    // Called directly, so the caller stays suspended for as long as fling does.
    swipe.fling(status)
}
