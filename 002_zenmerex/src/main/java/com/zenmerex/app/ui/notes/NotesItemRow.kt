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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.plans.PlanItem
import java.time.LocalDate

// The content shown for a flat row: up to two cards side by side.
private class NotesItemRow(
    val today: LocalDate?,
    val chosen: String?,
    private val openId: MutableState<String?>,
    private val viewing: MutableState<PlanItem?>,
    private val items: List<List<PlanItem>>,
) {
    /**
     * Each call renders items[index], which holds one or two notes.
     */
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val pair = items[index]
        Row(
            // fillMaxHeight() below needs a bounded height to fill; IntrinsicSize
            // .Max keeps the row as tall as its tallest card without taking the
            // list's (infinite) vertical constraints — so each card can match it.
            Modifier.fillMaxWidth().padding(vertical = 5.dp)
                .height(IntrinsicSize.Max),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Cards are laid out in list order, so the first note of the pair takes the left half.
            for (n in pair) {
                // today must be non-null here, or composing the row throws. showDate is true only
                // for the chosen note. The click handler is rebuilt only when openId or n changes.
                NoteCard(
                    note = n,
                    today = today!!,
                    showDate = n.id == chosen,
                    // Equal-width, equal-height halves: each card takes an equal
                    // share of the row and fills its height.
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    onClick = remember(openId, n) { { viewing.openNote(n, openId) } },
                )
            }
            // A lone note takes only its half of the row instead of stretching across.
            if (pair.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}
