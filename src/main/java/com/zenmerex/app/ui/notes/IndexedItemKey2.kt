/*
 * Adapts key to take only an index, looking up that index's group in items first.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

internal class IndexedItemKey2(
    private val key: (Int, List<PlanItem>) -> Any,
    private val items: List<List<PlanItem>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
