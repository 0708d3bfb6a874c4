package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Flip the user-scrolled flag whenever the list is being scrolled. */
fun observeUserScroll(listState: LazyListState, userScrolled: MutableState<Boolean>) {
    // Never clears the flag, so it stays set after scrolling stops.
    if (listState.isScrollInProgress) userScrolled.value = true
}
