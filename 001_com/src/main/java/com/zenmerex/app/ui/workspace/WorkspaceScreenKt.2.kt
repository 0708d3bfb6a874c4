package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import com.zenmerex.app.ui.TextButton
import java.util.Date

// Files tab: a path bar with a parent button and a hidden-files toggle, above a lazy list of entries
// loaded from the machine, with an error line or loading state in their place.
@Composable
private fun FilesTab(client: HappierClient, machineId: String, root: String, onOpenFile: (path: String, size: Long) -> Unit) {
    // The path is saveable so the open folder survives recreation, while the listing below is held
    // only in memory and reloads through the effect.
    val path = rememberSaveable { mutableStateOf(root) }
    val entries = remember { mutableStateOf<List<HappierClient.FsEntry>?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val showHidden = rememberSaveable { mutableStateOf(false) }
    // Reload the listing whenever the current path changes
    LaunchedEffect(path.value) {
        // Clear both first so the previous folder's entries or error are not shown while the new
        // one loads.
        entries.value = null
        error.value = null
        runCatching { client.fsList(machineId, path.value) }
            .onSuccess { entries.value = it }
            .onFailure { error.value = ErrorText.of(it) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Going up is disabled at the workspace root and at the filesystem root; a null parent
            // leaves the path unchanged.
            IconButton({ RemotePath.parent(path.value)?.let { path.value = it } }, enabled = RemotePath.norm(path.value) != RemotePath.norm(root) && !RemotePath.isRoot(path.value)) {}
            // At the root, the relative path is blank, so "/" is shown instead.
            AppText(RemotePath.relative(path.value, root).ifBlank { "/" }, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelLarge)
            TextButton({ showHidden.value = !showHidden.value }) { AppText(if (showHidden.value) "hide hidden" else "show hidden") }
        }
        HorizontalDivider()
        when {
            // The error is checked first, so a failed load shows its message rather than staying
            // in the loading state.
            error.value != null -> ErrorText(error.value ?: "")
            entries.value == null -> Loading()
            else -> LazyColumn {
                // Folders sort before files because false orders before true, then by
                // case-insensitive name. Names starting with "." count as hidden and serve as list
                // keys.
                items(entries.value!!.filter { (showHidden.value || !it.name.startsWith(".")) }.sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() })), key = { it.name }) { e ->
                    ListItem(
                        headlineContent = { AppText(e.name, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        supportingContent = {
                            val meta = buildList {
                                if (!e.isDir) add(fileSize(e.size))
                                // A non-positive timestamp is treated as unknown and left out.
                                if (e.modified > 0) add(Date(e.modified).toString())
                            }.joinToString("  ·  ")
                            if (meta.isNotEmpty()) AppText(meta, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        },
                        leadingContent = { Icon(if (e.isDir) Icons.Filled.Folder else Icons.Filled.InsertDriveFile, null, tint = if (e.isDir) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant) },
                        modifier = Modifier.clickable(onClick = { if (e.isDir) path.value = RemotePath.join(path.value, e.name) else onOpenFile(RemotePath.join(path.value, e.name), e.size) }),
                    )
                }
            }
        }
    }
}
