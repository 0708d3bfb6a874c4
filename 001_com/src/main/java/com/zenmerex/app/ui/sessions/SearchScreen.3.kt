package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText

@Composable
private fun ChatsPane(
    client: HappierClient,
    query: String,
    agentFilter: String?,
    archived: Boolean,
    onOpen: (String) -> Unit,
    onNewChatIn: (String, String) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val pins by client.pins.collectAsState()
    val scope = rememberCoroutineScope()
    var error by remember { mutableStateOf<String?>(null) }

    // Recomputed only when sessions, query, archive mode or agent filter change.
    val shown = remember(sessions, query, archived, agentFilter) {
        // An empty or all-blank query yields no terms, so the all() check below passes and every
        // session in the other filters is shown.
        val terms = query.lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        sessions.values
            .filter { it.inArchive == archived }
            .filterNot { People.isChat(it) }
            .filterNot { Assistants.isTeamDouble(it) }
            .filter { agentFilter == null || it.agent?.id == agentFilter }
            .filter {
                // A null path counts as empty. Terms never contain whitespace, so the joining
                // space stops a term from matching across the end of the title and the start of
                // the path.
                val hay = (it.title + " " + (it.path ?: "")).lowercase()
                // Every term must appear, in any order and case.
                terms.all { t -> hay.contains(t) }
            }
            // Most recent activity first, ties broken by id.
            .sortedWith(compareByDescending<SessionInfo> { it.lastActivityAt }.thenBy { it.id })
    }

    Column(Modifier.fillMaxSize()) {
        if (archived) {
            AppText(
                text = "Архив",
                modifier = Modifier.padding(start = 22.dp, top = 6.dp, bottom = 4.dp),
                style = MaterialTheme.typography.titleSmall,
            )
        }
        // Tapping the message dismisses it.
        error?.let {
            AppText(
                it,
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 4.dp)
                    .clickable { error = null },
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (shown.isEmpty()) {
            Hint(if (archived) "В архиве ничего не найдено" else "Чатов не найдено")
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(top = 4.dp)) {
                // Rows get the current error and a setter, so they can report or clear failures.
                lazyContent(shown, onOpen, scope, client, pins, onNewChatIn, error) { error = it }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        AppText(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
