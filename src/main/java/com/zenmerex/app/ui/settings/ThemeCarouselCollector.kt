/*
 * Collects indices and hands the theme id at each one to the current settle callback; out-of-range
 * indices, null ids and the already chosen id are skipped.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

private class ThemeCarouselCollector(
    private val listState: State<List<ThemeItem>>,
    private val chosenState: State<String>,
    private val settleState: State<(String) -> Unit>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val item = listState.value.getOrNull(value) ?: return
        val id = item.id ?: return
        val picked = id.takeIf { it != chosenState.value } ?: return
        settleState.value.invoke(picked)
    }
}
