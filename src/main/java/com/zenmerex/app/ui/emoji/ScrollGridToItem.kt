package com.zenmerex.app.ui.emoji

import androidx.compose.foundation.lazy.grid.LazyGridState

/** Jumps the emoji grid to the given item index. */
internal suspend fun scrollGridToItem(
    grid: LazyGridState,
    i: Int,
) {
    // This is an instant jump without animation that suspends until the grid applies the new
    // position.
    grid.scrollToItem(i)
}
