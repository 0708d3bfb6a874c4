package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

// Flat-list item key (UI identity) of each row of paired notes.
private class NotesPairItemKey(
    private val items: List<List<PlanItem>>,
    private val key: (Int, List<PlanItem>) -> Any,
) : (Int) -> Any {
    /**
     * Hands key both the index and its row; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
