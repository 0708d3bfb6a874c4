package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import com.zenmerex.app.ui.sideways
import kotlinx.coroutines.CoroutineScope

/** Lens chips of the area editor, the islands of the chosen lens and the action that adds the picked ones. */
@Composable
private fun ColumnScope.AreaLensPicker(
    areas: MemoryBlocks.Areas,
    lenses: List<String>,
    lens: MutableState<String>,
    lensPicked: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
    assistantName: (String) -> String,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    // Chips scroll sideways in one row, so a long list of lenses does not wrap.
    Row(
        Modifier.sideways(rememberScrollState()).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        lenses.forEach { l ->
            AppChip(
                l == lens.value,
                {
                    // Switching to another lens drops the islands picked under the old one.
                    if (l != lens.value) {
                        lens.value = l
                        lensPicked.value = emptySet()
                    }
                },
                { Text(l) },
                enabled = !busy.value,
            )
        }
    }
    (areas.lenses[lens.value] ?: emptyList()).forEach { i ->
        RowDivider(true)
        // Picks are kept as a set of ids, so toggling one island on twice still stores it once.
        SwitchRow(
            islandWords(assistantName, i),
            "${i.size} " + ruPlural(
                i.size,
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0435",
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u044f",
                "\u0432\u043e\u0441\u043f\u043e\u043c\u0438\u043d\u0430\u043d\u0438\u0439",
            ),
            i.id in lensPicked.value,
            enabled = !busy.value,
            onChange = { yes ->
                lensPicked.value = if (yes) lensPicked.value + i.id else lensPicked.value - i.id
            },
        )
    }
    if (lensPicked.value.isNotEmpty()) {
        // Clearing the picks after adding stops a second tap from appending the same islands as
        // another part.
        ActionRow(
            "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u043e\u0441\u0442\u0440\u043e\u0432\u043a\u0438: " + lensPicked.value.size,
            Icons.Outlined.Add,
            enabled = !busy.value,
            onClick = {
                parts.value = parts.value + MemoryBlocks.Part.Lens(lensPicked.value.toList(), lens.value)
                lensPicked.value = emptySet()
            },
        )
    }
}

/** Saves the block and reports the saved id back. */
private fun saveNewBlock(
    client: HappierClient,
    b: MemoryBlocks.Block,
    onDone: (String, String) -> Unit,
    id: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    run(scope, busy, error) {
        val saved = client.saveMemoryBlock(b, id.value)
        // Kept so a later save of this editor passes the same id back to saveMemoryBlock.
        id.value = saved
        onDone(saved, b.type)
    }
}

/** Saves the area with its name and parts, then enables it. */
private fun saveAreaWithParts(
    client: HappierClient,
    b: MemoryBlocks.Block,
    enableFor: String,
    onDone: (String, String) -> Unit,
    name: MutableState<String>,
    id: MutableState<String?>,
    parts: MutableState<List<MemoryBlocks.Part>>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
) {
    run(scope, busy, error) {
        val saved = client.saveMemoryBlock(b, id.value, name.value, parts.value)
        // The id is stored before enabling, so if enabling fails a retry passes the same id to
        // saveMemoryBlock instead of saving the area again without one.
        id.value = saved
        // Enabling uses the id returned by the save, so a new area is enabled only after it
        // exists; onDone is reached only if both calls succeed.
        client.enableMemoryBlock(saved, enableFor)
        onDone(saved, name.value)
    }
}
