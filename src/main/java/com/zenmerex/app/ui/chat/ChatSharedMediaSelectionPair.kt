/*
 * Filters a tab's shared media by query and format, and returns the filter key paired with the
 * matches so the caller knows which filter produced them.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.ChatSharedMedia
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

internal data class ChatSharedMediaSelectionPair(
    val filterKey: Any,
    val media: ChatSharedMedia,
    val tab: SharedMediaTab,
    val query: String,
    val format: String,
) {
    suspend fun execute(): Pair<Any, List<SharedMediaEntry>> {
        // Once this coroutine is cancelled, the callback throws CancellationException.
        val context = currentCoroutineContext()
        return filterKey to media.matching(
            tab,
            query,
            format,
            { context.ensureActive() },
        )
    }
}
