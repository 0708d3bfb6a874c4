package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.ui.AppChip
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.sideways

/** The area chooser — horizontally scrollable. */
@Composable
private fun areaChips(
    areas: MemoryBlocks.Areas,
    parts: MutableState<List<MemoryBlocks.Part>>,
    busy: MutableState<Boolean>,
) {
    // Remembered so the scroll position survives recomposition.
    val scope = rememberScrollState()
    Row(
        Modifier.sideways(scope).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (a in areas.ready) {
            val part = MemoryBlocks.Part.Ready(a)
            val picked = part in parts.value
            AppChip(
                selected = picked,
                onClick = remember(part) {
                    {
                        // Reads parts.value at click time rather than using picked, because
                        // remember(part) keeps this lambda across recompositions, so a captured
                        // picked would be stale.
                        parts.value = if (part in parts.value) parts.value - part else parts.value + part
                    }
                },
                label = { AppText(a) },
                enabled = !busy.value,
            )
        }
    }
}

@Composable
private fun lensTitleText(l: String) {
    AppText(MemoryBlocks.lensTitle(l))
}

private fun onLensToggled(
    i: MemoryBlocks.Island,
    lensPicked: MutableState<Set<String>>,
    yes: Boolean,
) {
    // Set semantics make this idempotent: adding a present id or removing an absent one leaves the
    // set unchanged.
    lensPicked.value = if (yes) lensPicked.value + i.id else lensPicked.value - i.id
}
