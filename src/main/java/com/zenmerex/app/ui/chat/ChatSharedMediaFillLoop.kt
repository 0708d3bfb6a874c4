/*
 * Watches a lazy list's layout and feeds each layout to ChatSharedMediaVisibleItemsCollector,
 * which computes the filler height for one tab.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.model.SharedMediaEntry
import com.zenmerex.app.core.model.SharedMediaTab

internal data class ChatSharedMediaFillLoop(
    val rows: List<SharedMediaEntry>?,
    val fillFor: MutableState<SharedMediaTab?>,
    val list: LazyListState,
    val density: Density,
    val tab: SharedMediaTab,
    val under: Dp,
    val fill: MutableState<Dp>,
) {
    suspend fun execute() {
        // The flag is cleared first, so the next collected result is written unconditionally, and
        // it stays cleared when rows is null.
        fillFor.value = null
        rows ?: return
        // One map lives for the whole collection, so rows that scroll out of view keep their
        // measured sizes.
        val seen = HashMap<Any, Int>()
        // The flow emits whenever layoutInfo changes, and collect suspends until this coroutine is
        // cancelled.
        snapshotFlow { list.layoutInfo }
            .collect(
                ChatSharedMediaVisibleItemsCollector(
                    density,
                    seen,
                    tab,
                    under,
                    fillFor,
                    fill,
                ),
            )
    }
}
