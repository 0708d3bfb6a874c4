/*
 * Maps an index to a content type: it reads items[index], so a bad index throws, then returns
 * null.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

internal class IndexedItemContentType(private val items: List<List<PlanItem>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
