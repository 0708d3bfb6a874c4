package com.zenmerex.app.ui.automations

import com.zenmerex.app.core.sync.HappierClient

private class RunHistoryItemContentType(
    private val items: List<HappierClient.AutomationRun>,
) : (Int) -> Any? {
    // Default content type: the item is read, but no type is assigned.
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an index outside the list.
        items[index]
        return null
    }
}
