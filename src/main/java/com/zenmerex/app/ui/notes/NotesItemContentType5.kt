/*
 * Gives each paired-note row index a content type, which is null for every row.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

// … and its content type.
private class NotesPairContentType(private val items: List<List<PlanItem>>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val p = items[index]

        return null
    }
}
