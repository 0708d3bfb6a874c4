/*
 * Receives each list layout, records the sizes of rows between the "shared-controls" item and the
 * last item, and writes the needed filler into fill, tagged with tab through fillFor.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SharedMediaTab
import kotlin.math.abs
import kotlinx.coroutines.flow.FlowCollector

// Computes the filler height that tops up the rows below the tab controls to the viewport height.
internal class ChatSharedMediaVisibleItemsCollector(
    private val density: Density,
    private val seen: HashMap<Any, Int>,
    private val tab: SharedMediaTab,
    private val under: Dp,
    private val fillFor: MutableState<SharedMediaTab?>,
    private val fill: MutableState<Dp>,
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(layout: LazyListLayoutInfo) {
        val items = layout.visibleItemsInfo
        val tabsItem = items.firstOrNull { it.key == "shared-controls" }
            ?: return
        val tabs = tabsItem.index
        val trailing = layout.totalItemsCount - 1
        items.filter { it.index > tabs && it.index < trailing }
            .forEach { seen[it.key] = it.size }
        val visible = layout.viewportEndOffset -
            layout.viewportStartOffset -
            layout.afterContentPadding -
            with(density) { under.roundToPx() }
        val total = seen.values.sum()
        val need = when {
            total >= visible -> 0.dp
            // A result is produced only once every middle row has been measured; with tabs = 1 and
            // trailing = 10, eight rows are needed. With visible = 1000px and total = 600px, need
            // is 400px converted to dp.
            seen.size >= trailing - tabs - 1 -> with(density) { (visible - total).toDp() }
            else -> return
        }
        // For the same tab, a change of 1dp or less leaves fill as it is.
        if (fillFor.value == tab) {
            if (abs((need - fill.value).value) > 1f) {
                fill.value = need
                fillFor.value = tab
            }
        } else {
            fill.value = need
            fillFor.value = tab
        }
    }
}
