/*
 * Shows forget-memory records in a lazy list, marking rows whose id is in ticked and sending
 * choice.toggle of a row's id to onChange.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.zenmerex.app.core.memory.ForgetMemory

@Suppress("unused")
@Composable
private fun ForgetRecordsStep(
    items: List<ForgetMemory.Record>,
    ticked: Set<String>,
    onChange: (ForgetMemory.Choice) -> Unit,
    choice: ForgetMemory.Choice,
) {
    LazyColumn {
        // Keying rows by id keeps remembered row state with its record when items move; duplicate
        // ids make LazyColumn throw.
        items(items, key = { it.id }) { r ->
            ForgetRecordRow(
                r,
                ticked.contains(r.id),
                // The toggle callback is cached per callback, choice and record.
                remember(onChange, choice, r) { { onChange(choice.toggle(r.id)) } },
            )
        }
    }
}
