package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.ui.GroupRow
import com.zenmerex.app.ui.ItemRow

@Composable
fun EngramList(
    rows: List<Connectome.Engram>,
    graph: Connectome.Graph,
    opened: Set<String>,
    bottom: Dp,
    onOpen: (String) -> Unit
) {
    LazyColumn(contentPadding = PaddingValues(bottom = bottom)) {
        // Keys are engram ids, so ids must be unique within rows, since LazyColumn rejects
        // duplicate keys.
        itemsIndexed(rows, key = { _, e -> e.id }) { i, e ->
            // Engrams that are not opened only reveal their sensitive categories
            val hidden = !e.openIn(opened)
            val name = graph.nameOf(e.id, e.name, opened)
            GroupRow(
                index = i,
                count = rows.size,
                modifier = Modifier.clearAndSetSemantics {
                    // clearAndSetSemantics drops the ItemRow's own semantics, so this text is all
                    // a screen reader hears; hidden rows announce sensitive categories and kind,
                    // never the name or record count.
                    contentDescription = if (hidden) {
                        "Скрыто: ${e.sensitive.joinToString(", ")} — ${e.kind.one}"
                    } else {
                        "${name}, ${e.kind.one}, записей: ${e.records}"
                    }
                    role = Role.Button
                    // The cleared semantics also drop ItemRow's click action, so it is set again
                    // here; returning true reports it handled.
                    onClick { onOpen(e.id); true }
                },
                content = {
                    ItemRow(
                        title = name,
                        subtitle = "${e.kind.one} · записей: ${e.records}",
                        leadingContent = { EngramBadge(e.kind, 22.dp) },
                        onClick = { onOpen(e.id) }
                    )
                }
            )
        }
    }
}

@Composable
fun Hits(
    hits: List<Connectome.Hit>,
    graph: Connectome.Graph,
    opened: Set<String>,
    engramsById: Map<String, Connectome.Engram>,
    onOpen: (Connectome.Hit) -> Unit
) {
    LazyColumn {
        items(hits) { h ->
            val name = engramsById[h.engramId]?.let { graph.nameOf(it.id, it.name, opened) } ?: h.engramId
            val kind = h.kind
            ItemRow(
                title = name,
                subtitle = h.via.label,
                leadingContent = { if (kind != null) EngramBadge(kind, 22.dp) },
                onClick = { onOpen(h) }
            )
        }
    }
}
