package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/** Если пользователь сам прокручивает список, отмечаем `userScrolled`. */
internal fun userScrollCheck(listState: LazyListState, userScrolled: MutableState<Boolean>) {
    // Only ever sets the flag to true; it is never reset here.
    if (listState.isScrollInProgress) userScrolled.value = true
}
