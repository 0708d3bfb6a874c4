/*
 * Builds a new pane's start page from the client's live sessions and machines. Sessions that pass
 * isWork and are not archived feed two lists. NewTabModel.folders gets them with the pinned
 * projects and a lookup from machine id to host. NewTabModel.chats gets them with the search text.
 * Folder rows start a new chat through onLaunch and show only while the search box is blank; chat
 * rows open a session through onPick. Each derived list is remembered on its own inputs, so typing
 * recomputes only the chat list.
 */
package com.zenmerex.app.ui.shell

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.sync.HappierClient

/**
 * The page of a new pane: a new chat in one of the folders (pinned first, then the folders of
 * recent chats), or one of the recent chats, filtered by the search box.
 *
 * @param onPick open an existing chat by session id
 * @param onLaunch start a new chat on a machine in a folder
 */
@Composable
fun NewTabPage(
    client: HappierClient,
    prefs: AppPrefs,
    onPick: (String) -> Unit,
    onLaunch: (machineId: String, path: String) -> Unit,
) {
    val sessions by client.sessions.collectAsState()
    val machines by client.machines.collectAsState()
    // Saveable, so the search text survives recreation of the activity, not just recomposition.
    var query by rememberSaveable { mutableStateOf("") }
    // Recomputed only when the sessions map is replaced; the folder and chat lists both derive
    // from this one.
    val work = remember(sessions) { sessions.values.filter { isWork(it) && !it.inArchive } }
    val folders = remember(work, machines) {
        // The host lookup returns null for a machine id that is not in the current machines map.
        NewTabModel.folders(work, prefs.pinnedProjects) { id -> machines[id]?.host }
    }
    val chats = remember(work, query) { NewTabModel.chats(work, query) }
    Column(
        Modifier.fillMaxSize().padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            placeholder = { Text("Поиск чатов") },
            modifier = Modifier.widthIn(max = 640.dp).fillMaxWidth(),
        )
        LazyColumn(Modifier.widthIn(max = 640.dp).fillMaxWidth().padding(top = 8.dp)) {
            // Folders only without a search: typing narrows the page to chats.
            if (query.isBlank()) {
                // The "f:" and "c:" prefixes keep folder keys apart from chat keys. Keys in one
                // lazy list must be unique, and a folder key could otherwise equal a session id.
                items(folders, key = { "f:" + it.key }) { f ->
                    ListItem(
                        headlineContent = { Text("Новый чат в «${f.name}»") },
                        supportingContent = { Text(listOfNotNull(f.host, f.path).joinToString(" · ")) },
                        leadingContent = { Icon(if (f.pinned) Icons.Outlined.PushPin else Icons.Outlined.Folder, null) },
                        modifier = Modifier.clickable(onClick = FolderNewChatAction(onLaunch, f)),
                    )
                }
            }
            // The host comes from the live machine when it is known and falls back to the one
            // stored on the session. listOfNotNull drops missing parts, so a chat with neither
            // host nor path gets an empty second line.
            items(chats, key = { "c:" + it.id }) { s ->
                ListItem(
                    headlineContent = { Text(s.title.ifBlank { "Чат" }, maxLines = 1) },
                    supportingContent = {
                        Text(
                            listOfNotNull(machines[s.machineId]?.host ?: s.host, s.path).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    },
                    modifier = Modifier.clickable { onPick(s.id) },
                )
            }
        }
    }
}
