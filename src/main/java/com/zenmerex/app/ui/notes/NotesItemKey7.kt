/*
 * Builds each grouped row's lazy-list key from its index and note via the supplied function.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

/** Grouped-list item KEY (UI identity). */
private class NotesGroupItemKey(
    private val items: List<PlanItem>,
    private val key: (Int, PlanItem) -> Any,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
