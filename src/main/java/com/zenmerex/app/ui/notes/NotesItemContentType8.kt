/*
 * Gives each grouped-note index a content type; every index gets null.
 */
package com.zenmerex.app.ui.notes

import com.zenmerex.app.core.plans.PlanItem

private class NotesGroupContentType(private val items: List<PlanItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val p = items[index]

        return null
    }
}
