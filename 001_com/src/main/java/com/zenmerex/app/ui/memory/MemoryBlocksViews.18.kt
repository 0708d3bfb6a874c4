package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.NavRow
import com.zenmerex.app.ui.RowDivider
import kotlin.Triple

/** Own area section: list of the block's own areas plus an explicit create action. */
@Composable
private fun ColumnScope.OwnAreaSection(
    b: MemoryBlocks.Block,
    sheet: androidx.compose.runtime.MutableState<MemoryBlocks.Sheet?>,
    editing: androidx.compose.runtime.MutableState<Pair<MemoryBlocks.Block, MemoryBlocks.OwnArea?>?>,
    busy: androidx.compose.runtime.MutableState<Boolean>
) {
    for (area in b.own) {
        NavRow(
            area.name.replaceFirstChar { it.uppercase() }, null
        ) { openAreaEditor(b, area, sheet, editing) }
        // Every area gets a trailing divider, so the last one is separated from the create row.
        RowDivider(true)
    }
    // Creation is disabled while busy is set.
    ActionRow(
        "Создать область", Icons.Outlined.Add, enabled = !busy.value,
        onClick = { createAreaAction(b, sheet, editing) }
    )
}

/** Rows for the assistants that read this block. */
@Composable
private fun ColumnScope.AssistantSection(
    all: List<Assistants.Assistant>,
    b: MemoryBlocks.Block,
    opening: androidx.compose.runtime.MutableState<Triple<MemoryBlocks.Block, String, String>?>
) {
    // Assistants whose session yields no avatar key are dropped, as are those this block's readBy
    // rejects.
    val visible = all.filter { a -> Assistants.avatarKey(a.session)?.let { b.readBy(it) } ?: false }
    // Dividers go only between assistant rows, never before the first.
    visible.forEachIndexed { i, a ->
        if (i > 0) RowDivider(true)
        // The filter above already required a key, so this return only skips a row if the second
        // lookup comes back null.
        val who = Assistants.avatarKey(a.session) ?: return@forEachIndexed
        NavRow(
            a.name,
            MemoryBlocks.openWords(b.openTo(who), b.areas, b.sensitive, b.own)
        ) { opening.value = Triple(b, who, a.name) }
    }
}
