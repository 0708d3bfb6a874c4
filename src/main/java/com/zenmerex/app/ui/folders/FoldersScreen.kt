/*
 * Browses a machine's file system. The machine shown, the current directory and a reload counter
 * key one LaunchedEffect that lists the directory. Every change (a crumb, "..", a folder click, a
 * rename, create or delete) moves one of those keys so the directory is listed again. Chats whose
 * folder is the current directory are listed above the entries. An open text file replaces the
 * whole screen with FolderTextEditor until it is closed, and create and rename share one name
 * dialog chosen by NameAsk.
 */
package com.zenmerex.app.ui.folders

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import kotlinx.coroutines.launch

/**
 * The folders of a machine: a path bar, the folder's chats, then its entries. A folder opens on
 * a click and a text file in an editor, up goes to its parent; a folder or a file can be created,
 * renamed or deleted; a chat opens in
 * the shell and a new chat starts in the folder shown.
 *
 * @param onOpenSession open one of the folder's chats
 * @param onNewChatIn start a new chat on a machine in a folder
 */
@Composable
fun FoldersScreen(
    client: HappierClient,
    prefs: AppPrefs,
    onBack: () -> Unit,
    onOpenSession: (String) -> Unit,
    onNewChatIn: (machineId: String, path: String) -> Unit,
) {
    BackHandler(true, onBack)
    val machines by client.machines.collectAsState()
    val sessions by client.sessions.collectAsState()
    // Example for the machine shown: with machineId null, machines a (offline) and b (online) give
    // b; with none online it falls back to the first key, a; with no machines it is null and the
    // screen says so.
    var machineId by rememberSaveable { mutableStateOf<String?>(null) }
    // The first machine that is online is shown until another is picked.
    val mid = machineId ?: machines.values.firstOrNull { it.active }?.id ?: machines.keys.firstOrNull()
    val home = mid?.let { machines[it]?.homeDir }
    // Keyed on the machine, so switching machines starts over at that machine's home directory, or
    // at "/" when it has none.
    var dir by rememberSaveable(mid) { mutableStateOf(home ?: "/") }
    // Bumping this number lists the same directory again, because mid and dir do not change after
    // a rename, create or delete.
    val reload = remember { mutableIntStateOf(0) }
    val editing = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    // Keyed on mid and dir, so a new directory starts empty instead of showing the previous
    // directory's entries while it is listed.
    var entries by remember(mid, dir) { mutableStateOf<List<HappierClient.FsEntry>>(emptyList()) }
    var asking by remember { mutableStateOf<NameAsk?>(null) }
    var renaming by remember { mutableStateOf<HappierClient.FsEntry?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(mid, dir, reload.intValue) {
        if (mid == null) return@LaunchedEffect
        // Each listing clears the previous error; a failed listing leaves the entries as they
        // were.
        error.value = ""
        // compareByDescending on isDir puts folders before files, and names then compare ignoring
        // case: "b.txt", "Docs", "a.md" become "Docs", "a.md", "b.txt".
        runCatching { client.fsList(mid, dir) }
            .onSuccess { list -> entries = list.sortedWith(compareByDescending<HappierClient.FsEntry> { it.isDir }.thenBy { it.name.lowercase() }) }
            .onFailure { error.value = ErrorText.of(it) }
    }
    val open = editing.value
    // The editor takes the whole screen; closing it clears editing, and the listing returns with
    // dir unchanged.
    if (open != null && mid != null) return FolderTextEditor(client, mid, open) { editing.value = null }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
            Text("Папки", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // One button for each machine; the machine shown is drawn in the primary colour.
            machines.values.forEach { m ->
                TextButton(onClick = { machineId = m.id }) { Text(m.host, color = if (m.id == mid) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) }
            }
        }
        if (mid == null) {
            Text("Нет подключённых компьютеров", Modifier.padding(16.dp))
            return@Column
        }
        // The path bar: each crumb opens its section of the path.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp)) {
            Folders.crumbs(dir, home).forEach { (label, path) -> TextButton(onClick = { dir = path }) { Text(label) } }
        }
        Row(Modifier.padding(horizontal = 8.dp)) {
            TextButton(onClick = { onNewChatIn(mid, dir) }) { Text("Новый чат здесь") }
            TextButton(onClick = { asking = NameAsk.Folder }) { Text(NameAsk.Folder.title) }
            TextButton(onClick = { asking = NameAsk.File }) { Text(NameAsk.File.title) }
        }
        if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp))
        LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            // Keys are prefixed "c:" and "e:" because LazyColumn needs keys that are unique across
            // all its items, and a chat id could otherwise equal a path.
            items(Folders.chatsIn(sessions.values, mid, dir), key = { "c:" + it.id }) { s ->
                ListItem(
                    headlineContent = { Text(s.title.ifBlank { "Чат" }, maxLines = 1) },
                    leadingContent = { Icon(Icons.AutoMirrored.Outlined.Chat, null) },
                    modifier = Modifier.clickable { onOpenSession(s.id) },
                )
            }
            // Shown only when the directory has a parent.
            Folders.parent(dir)?.let { up ->
                item(key = "..") { ListItem(headlineContent = { Text("..") }, modifier = Modifier.clickable { dir = up }) }
            }
            // Folders open in place and editable files open in the editor; files that
            // Folders.isEditable rejects are not clickable.
            items(entries, key = { "e:" + it.path }) { e ->
                ListItem(
                    headlineContent = { Text(e.name, maxLines = 1) },
                    leadingContent = { Icon(if (e.isDir) Icons.Outlined.Folder else Icons.Outlined.Description, null) },
                    trailingContent = {
                        Row {
                        // Rename remembers the entry and opens the shared dialog in its rename
                        // mode.
                        IconButton(onClick = { renaming = e; asking = NameAsk.Rename }) { Icon(Icons.Outlined.Edit, NameAsk.Rename.title) }
                        IconButton(onClick = { scope.launch { deleteEntry(client, mid, e, reload, error) } }) { Icon(Icons.Outlined.Delete, "Удалить") }
                        }
                    },
                    modifier = Modifier.clickable(enabled = e.isDir || Folders.isEditable(e.name)) { if (e.isDir) dir = e.path else editing.value = e.path },
                )
            }
        }
    }
    // The name is keyed on the ask, so each opening starts from the entry's current name for a
    // rename, or from the ask's initial text otherwise.
    asking?.let { ask ->
        var name by remember(ask) { mutableStateOf(if (ask == NameAsk.Rename) renaming?.name.orEmpty() else ask.initial) }
        // Confirm is enabled only for a name that Folders.validName accepts, and it closes the
        // dialog before launching the work. A rename keeps the entry in the current directory and
        // changes only its name, trimmed of surrounding spaces; success bumps reload. Any other
        // ask goes to createEntry with the trimmed name and its full path in the current
        // directory.
        AlertDialog(
            onDismissRequest = { asking = null },
            title = { Text(ask.title) },
            text = { OutlinedTextField(name, { name = it }, singleLine = true) },
            confirmButton = {
                TextButton(enabled = Folders.validName(name) && mid != null, onClick = {
                    asking = null
                    val m = mid ?: return@TextButton
                    val e = renaming
                    if (ask == NameAsk.Rename && e != null) scope.launch {
                        runCatching { client.fsRename(m, e.path, RemotePath.join(dir, name.trim())) }
                            .onSuccess { reload.intValue++ }.onFailure { error.value = "Не удалось переименовать: ${ErrorText.of(it)}" }
                    } else scope.launch { createEntry(ask, client, m, RemotePath.join(dir, name.trim()), name.trim(), reload, editing, error) }
                }) { Text(ask.action) }
            },
            dismissButton = { TextButton(onClick = { asking = null }) { Text("Отмена") } },
        )
    }
}
