package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.text.ruPlural
import com.zenmerex.app.ui.ActionRow
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.Hint
import com.zenmerex.app.ui.RowActionButton
import com.zenmerex.app.ui.RowDivider
import com.zenmerex.app.ui.SwitchRow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.Locale

// Search row of an area: the query, the islands it found and the button that adds them.
@Composable
private fun ColumnScope.AreaSearchRow(
    query: MutableState<String>,
    found: MutableState<MemoryBlocks.Preview?>,
    foundFor: MutableState<String>,
    picked: MutableState<Set<String>>,
    error: MutableState<String?>,
    b: MemoryBlocks.Block,
    client: HappierClient,
    assistantName: (String) -> String,
    busy: MutableState<Boolean>,
    parts: MutableState<List<MemoryBlocks.Part>>,
    scope: CoroutineScope,
) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppTextField(
            value = query.value,
            onValueChange = { query.value = it; found.value = null },
            modifier = Modifier.weight(1f),
            placeholder = { AppText("Поиск") },
            singleLine = true,
        )
        Spacer(Modifier.width(8.dp))
        RowActionButton(
            title = "Найти",
            enabled = !busy.value && query.value.isNotBlank(),
        ) {
            val text = query.value.trim()
            busy.value = true
            error.value = null
            found.value = null
            // Island ids belong to one preview, so earlier picks are cleared before a new search.
            picked.value = emptySet()
            // The trimmed text is kept apart from the field, so the Add title and the new part use
            // exactly the text that was searched.
            foundFor.value = text
            scope.launch {
                try {
                    found.value = MemoryBlocks.preview(client, b, text)
                } catch (e: Exception) {
                    error.value = e.message
                }
                // Reached after both success and a caught failure, so the buttons come back either
                // way.
                busy.value = false
            }
        }
    }
    val preview = found.value
    if (preview != null) {
        RowDivider(true)
        if (preview.count == 0)
            Hint(
                "Пока ничего близкого нет — область всё равно можно собрать: " +
                    "новые воспоминания попадут в неё сами.",
                modifier = Modifier.padding(16.dp),
            )
        for (island in preview.islands)
            SwitchRow(
                title = islandWords(assistantName, island),
                detail = island.size.toString() + " " + ruPlural(
                    island.size, "воспоминание", "воспоминания", "воспоминаний",
                ),
                checked = picked.value.contains(island.id),
                onChange = {
                    picked.value = if (it) picked.value.plus(island.id)
                    else picked.value.minus(island.id)
                },
                enabled = !busy.value,
            )
        ActionRow(
            title = "Добавить «" + foundFor.value + "»",
            icon = Icons.Outlined.Add,
            enabled = !busy.value &&
                (preview.count == 0 || picked.value.isNotEmpty()),
            onClick = {
                parts.value = parts.value + preview.toPart(foundFor.value, picked.value)
                picked.value = emptySet()
                query.value = ""
                found.value = null
            },
        )
    }
}

// Adds the part to the list, or takes it out if it is already there.
private fun togglePart(
    part: MemoryBlocks.Part.Ready,
    parts: MutableState<List<MemoryBlocks.Part>>,
) {
    // Membership goes by equality of Ready parts, so a second toggle of an equal part removes it.
    parts.value = if (parts.value.contains(part)) parts.value.minus(part)
    else parts.value.plus(part)
}

@Composable
private fun AreaTitle(area: String) {
    AppText(
        text = MemoryBlocks.areaTitle(area).replaceFirstChar {
            it.uppercase(Locale.ROOT)
        },
    )
}
