/*
 * Renders one plan item as a NoteRow, marked selected when its id equals chosen. Its click handler
 * stores the item's id into openId, the same state that IndexedItemContent writes when a card is
 * tapped.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.plans.PlanItem
import java.time.LocalDate

internal class NoteRowContent(
    private val n: PlanItem,
    private val today: LocalDate,
    private val chosen: String?,
    private val openId: MutableState<String?>,
) {
    @Composable
    operator fun invoke() {
        NoteRow(n, today, selected = n.id == chosen) { openId.value = n.id }
    }
}
