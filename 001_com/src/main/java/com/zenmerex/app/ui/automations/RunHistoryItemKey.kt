package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

private class RunHistoryItemKey(
    private val items: List<HappierClient.AutomationRun>,
    private val key: (Int, HappierClient.AutomationRun) -> Any,
) : (Int) -> Any {
    /**
     * items[index] throws for an index outside the list.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
