package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CloudDownload
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.TextButton

import kotlinx.coroutines.delay

// Message search: debounced search, hits filtered by agent and grouped by session.
@Composable
private fun MessagesPane(
    client: HappierClient,
    query: String,
    agent: String?,
    deep: Boolean,
    onDeep: (Boolean) -> Unit,
    onOpen: (String, Long) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    var hits by remember { mutableStateOf<List<HappierClient.SearchHit>>(emptyList()) }
    var searching by remember { mutableStateOf(false) }
    // Lowercased with ROOT and split on whitespace with blanks dropped; "  Foo  bar " gives
    // ["foo", "bar"].
    val terms = query.lowercase(java.util.Locale.ROOT).split("\\s+".toRegex()).filter { it.isNotBlank() }

    // Debounce before searching.
    LaunchedEffect(query, deep) {
        // A blank query clears results at once, with no delay and no search.
        if (terms.isEmpty()) {
            hits = emptyList()
            return@LaunchedEffect
        }
        // Any change to query or deep cancels this effect during the delay, so a search runs only
        // after the input has been unchanged for 300 ms.
        delay(300)
        searching = true
        // A failed search shows as an empty result, not an error.
        hits = runCatching { client.searchMessages(query, deep) }.getOrElse { emptyList() }
        searching = false
    }

    // Hits from sessions not in the map pass the first filter, but are dropped whenever an agent
    // is selected.
    val shownHits = hits.filter { sessions[it.sessionId]?.let { s -> !Assistants.isTeamDouble(s) } ?: true }
        .filter { agent?.let { a -> sessions[it.sessionId]?.agent?.id == a } ?: true }
    val grouped = remember(shownHits) {
        // Sessions are ordered by their newest hit, newest first.
        shownHits.groupBy { it.sessionId }
            .entries.sortedByDescending { e -> e.value.maxOf { it.at } }
    }

    Column(Modifier.fillMaxSize()) {
        if (searching) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = 16.dp))
        when {
            terms.isEmpty() -> Hint(
                "Ищет по тексту сообщений во всех чатах. Сначала — по загруженной на компьютер истории; " +
                    "«Глубже» просматривает старые сообщения всех чатов на сервере."
            )
            // "Nothing found" waits until the search finishes, so it never shows alongside the
            // progress bar.
            !searching && shownHits.isEmpty() -> Column {
                Hint("Ничего не найдено" + if (!deep) " в загруженной истории." else ".")
                if (!deep) {
                    TextButton(onClick = { onDeep(true) }, modifier = Modifier.padding(horizontal = 8.dp)) {
                        Icon(Icons.Rounded.CloudDownload, null, Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Глубже — искать по старым сообщениям на сервере")
                    }
                }
            }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
                messagesListContent(grouped, deep, sessions, onOpen, terms, { searching }, onDeep)
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text, style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * One card per session with all of its hits.
 */
private fun LazyListScope.messagesListContent(
    grouped: List<Map.Entry<String, List<HappierClient.SearchHit>>>,
    deep: Boolean,
    sessions: Map<String, SessionInfo>,
    onOpen: (String, Long) -> Unit,
    terms: List<String>,
    searching: () -> Boolean,
    onDeep: (Boolean) -> Unit,
) {
    items(grouped, key = { it.key }) { (sid, group) ->
        val info = sessions[sid]
        ResultCard(
            title = (info?.metadata as? SpMetadata)?.let {
                (it.summary?.text ?: it.name ?: it.path)
            } ?: "Диалог",
            subtitle = info?.detectedProvider,
            leading = { SessionAgentBadge(info, Modifier.size(32.dp)) },
            onClick = { onOpen(sid, maxOf(0L, group.minOf { it.pos } - 2)) },
        ) {
            Text(
                "${group.size} совпад.${if (deep) "" else " (загруж.)"}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            group.forEach { hit ->
                Text(hit.text, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall)
                Text(
                    hit.depth?.let { "глубина $it" } ?: ago(hit.at),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                if (hit != group.last()) HorizontalDivider()
            }
        }
    }
    // Not searched deep yet → offer to search older messages on the server.
    if (!deep && !searching()) item {
        TextButton(onClick = { onDeep(true) }, modifier = Modifier.padding(horizontal = 8.dp)) {
            Icon(Icons.Rounded.CloudDownload, null, Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text("Глубже — искать по старым сообщениям на сервере")
        }
    }
}

/** Match every query word against name / summary / path / tag. */
internal fun SpSession.matchesText(terms: List<String>): Boolean {
    val meta = metadata as? SpMetadata
    // Missing fields become empty strings. Because terms hold no whitespace, the separating spaces
    // keep a term from matching across two fields.
    val hay =
        ((meta?.name ?: "") + " " + (meta?.summary?.text ?: "") + " " + (meta?.path ?: "") + " " + (meta?.tag ?: ""))
            .lowercase(java.util.Locale.ROOT)
    // Every term must occur as a substring; an empty term list matches every session.
    return terms.all { it in hay }
}
