package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

/** Suspends until the list is back at the bottom. */
private suspend fun CoroutineScope.watchNewerAtBottom(nearBottom: State<Boolean>) {
    // Passes the State itself rather than its value, so later changes stay visible.
    backAtTheBottom(nearBottom)
}
