/*
 * Builds the side list of work chats from HappierClient's sessions, pins and machines flows,
 * collected as Compose state. drawerOrder filters and sorts the sessions and is recomputed only
 * when sessions or pins change. Each lazy row then reads the pin set and machine map directly. Row
 * menus launch pin changes on the drawer's coroutine scope and hand archiving and new-chat
 * requests to ArchiveSessionAction and NewChatAction. Failures go into one shared error cell shown
 * above the list, while opening and creating chats go straight out through onSelect and onCreate.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Servers
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.shell.isWork
import kotlinx.coroutines.launch

/** The work chats in list order: pinned ones first, each part by latest activity; archived chats stay out. */
internal fun drawerOrder(sessions: Collection<SessionInfo>, pinned: Set<String>): List<SessionInfo> =
    sessions.filter { isWork(it) && !it.inArchive }
        .sortedWith(compareByDescending<SessionInfo> { it.id in pinned }.thenByDescending { it.lastActivityAt })

/**
 * The list of work chats beside the chat: the server switch, a new chat, then the chats.
 * A row opens its chat; its menu pins or unpins it, archives it, or starts a new chat in
 * the same folder on the same machine.
 *
 * @param currentSessionKey the chat shown now, marked in the list; null when none is shown
 */
@Composable
fun SessionsDrawer(
    client: HappierClient,
    prefs: AppPrefs,
    currentSessionKey: String?,
    onSelect: (String) -> Unit,
    onCreate: () -> Unit,
    onNewChatIn: (String, String) -> Unit,
    servers: Servers?,
    modifier: Modifier = Modifier,
) {
    // Each emission of these flows recomposes the drawer. Machines are read only for the host
    // shown on the second line.
    val sessions by client.sessions.collectAsState()
    val pins by client.pins.collectAsState()
    val machines by client.machines.collectAsState()
    // Pin changes are launched on this scope, and it is also handed to ArchiveSessionAction, so
    // that work is tied to the drawer's lifetime in the composition.
    val scope = rememberCoroutineScope()
    // Archive failures land here through ArchiveSessionAction; pin failures too.
    val error = remember { mutableStateOf("") }
    // Keyed on sessions and pins only, because the order depends on nothing else. A change in
    // machines refreshes host names without resorting.
    val rows = remember(sessions, pins) { drawerOrder(sessions.values, pins.keys) }
    Column(modifier) {
        // The server switch and the new-chat item stay fixed above the list. Only the lazy column
        // below them scrolls.
        ServerSwitcher(client, prefs, servers, Modifier.fillMaxWidth())
        ListItem(
            headlineContent = { Text("Новый чат") },
            leadingContent = { Icon(Icons.Default.Add, null) },
            modifier = Modifier.clickable(onClick = onCreate),
        )
        // An empty string means no error. The message stays until the next pin attempt clears it
        // or another failure replaces it.
        if (error.value.isNotEmpty()) {
            Text(
                error.value,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
        }
        // weight(1f) makes the list take the rest of the column's height under the fixed items
        // above.
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keying rows by chat id keeps each row's remembered menu flag attached to its chat
            // when pinning or new activity reorders the list.
            items(rows, key = { it.id }) { s ->
                val pinned = s.id in pins.keys
                // Each row has its own menu flag, kept with the row's key.
                var menu by remember { mutableStateOf(false) }
                // The second line prefers the live machine's host. The folder treats both '/' and
                // '\' as separators: "C:\work\app\" trims to "C:\work\app" and yields "app". The
                // row whose id equals currentSessionKey gets the secondary container colour, and a
                // null key highlights none.
                ListItem(
                    headlineContent = { Text(s.title.ifBlank { "Чат" }, maxLines = 1) },
                    supportingContent = {
                        // The live machine's host wins over the one the session stored.
                        val host = machines[s.machineId]?.host ?: s.host
                        val folder = s.path?.trimEnd('/', '\\')?.substringAfterLast('/')?.substringAfterLast('\\')
                        Text(listOfNotNull(host, folder).joinToString(" · "), maxLines = 1, style = MaterialTheme.typography.bodySmall)
                    },
                    leadingContent = if (pinned) ({ Icon(Icons.Outlined.PushPin, "Закреплён") }) else null,
                    trailingContent = {
                        Box {
                            IconButton(onClick = { menu = true }) { Icon(Icons.Default.MoreVert, "Действия") }
                            DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                                // The label and the requested state both use the pinned value read
                                // when this row was composed.
                                DropdownMenuItem(
                                    text = { Text(if (pinned) "Открепить" else "Закрепить") },
                                    onClick = {
                                        menu = false
                                        scope.launch {
                                            // Any earlier message is cleared before each attempt,
                                            // so an old failure does not stay on screen after a
                                            // later success.
                                            error.value = ""
                                            // A failure is turned into readable text by ErrorText
                                            // and shown above the list. Nothing here updates the
                                            // pin set locally, so the row changes only when
                                            // client.pins emits the new state.
                                            runCatching { client.setPinned(s.id, !pinned) }.onFailure { error.value = ErrorText.of(it) }
                                        }
                                    },
                                )
                                // The action object is built and invoked at once with the drawer's
                                // scope and the shared error cell.
                                DropdownMenuItem(
                                    text = { Text("В архив") },
                                    onClick = { menu = false; ArchiveSessionAction(scope, s, client, error)() },
                                )
                                // Only offered when the session knows its machine and folder.
                                if (s.machineId != null && s.path != null) {
                                    // The action is built with the caller's onNewChatIn and this
                                    // session, then invoked at once.
                                    DropdownMenuItem(
                                        text = { Text("Новый чат в этой папке") },
                                        onClick = { menu = false; NewChatAction(onNewChatIn, s)() },
                                    )
                                }
                            }
                        }
                    },
                    colors = if (s.id == currentSessionKey) ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else ListItemDefaults.colors(),
                    modifier = Modifier.clickable { onSelect(s.id) },
                )
            }
        }
    }
}
