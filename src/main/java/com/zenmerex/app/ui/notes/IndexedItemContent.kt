/*
 * Draws one row of the grouped notes list, laying out the group at the given index as equal-width
 * cards side by side. A card is marked selected when its id equals chosen, and tapping it writes
 * that id into the shared openId state.
 */
package com.zenmerex.app.ui.notes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanItem
import java.time.LocalDate

internal class IndexedItemContent(
    private val items: List<List<PlanItem>>,
    private val today: LocalDate,
    private val chosen: String?,
    private val openId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pair = items[index]
        // IntrinsicSize.Max height, together with fillMaxHeight on each card, makes both cards in
        // a row as tall as the taller one.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 5.dp)
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            pair.forEach { n ->
                NoteCard(
                    n,
                    today,
                    selected = n.id == chosen,
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                ) { openId.value = n.id }
            }
            // A group of one still uses half the width: the card and this spacer each get weight
            // 1, so the card takes 1 of 2 shares.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
