package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton

/**
 * A null viewer shows the tabs; a non-null one replaces them until back clears it.
 */
@Composable
private fun WorkspaceScreenContent(machineId: String?, client: HappierClient, root: String, onInsertPath: (String) -> Unit, session: SessionInfo, onBack: () -> Unit, viewerState: MutableState<Viewer?>, tabState: MutableIntState, mediaState: MutableState<com.zenmerex.app.core.sync.MediaAttachment?>) {
    var viewer by viewerState
    var tab by tabState
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // Back closes an open viewer first, otherwise leaves the screen
            IconButton(onClick = { if (viewer != null) viewer = null else onBack() }) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            Column(Modifier.weight(1f)) {
                AppText(
                    when (val current = viewer) {
                        null -> "Рабочая папка"
                        is Viewer.File -> current.path.substringAfterLast('/')
                        is Viewer.Diff -> current.title
                    },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Home directory shortened to "~", followed by the session host when known
                AppText(
                    root.replace(Regex("^/home/[^/]+"), "~") + (session.host?.let { " · $it" } ?: ""),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Every tab and viewer needs a machine id, so without one only this message is shown.
        if (machineId == null) {
            AppText("Неизвестен компьютер чата", Modifier.padding(24.dp))
        } else {
            when (val current = viewer) {
                null -> {
                    // Assistant sessions have no history tab
                    val tabs = if (Assistants.isAssistant(session)) {
                        listOf("Изменения", "Файлы", "Команда")
                    } else {
                        listOf("Изменения", "Файлы", "История", "Команда")
                    }
                    // The tab index lives in caller-owned state, and the two tab lists differ in
                    // length, so it is clamped; a stored 3 becomes 2 ("Команда") when the
                    // assistant list has only three tabs.
                    val selected = tab.coerceIn(0, tabs.lastIndex)
                    TabRow(selectedTabIndex = selected) {
                        tabs.forEachIndexed { index, title ->
                            Tab(selected = index == selected, onClick = { tab = index }, text = { AppText(title) })
                        }
                    }
                    // Dispatch goes by title, not by index, because "Команда" sits at index 2 or 3
                    // depending on the list; the else branch covers it.
                    when (tabs[selected]) {
                        "История" -> HistoryTab(client, machineId, root) { commit ->
                            viewer = Viewer.Diff(commit.subject, load = { loadCommitDiff(client, machineId, root, commit.hash) })
                        }
                        "Изменения" -> ChangesTab(client, machineId, root) { entry ->
                            viewer = Viewer.Diff(entry.path, load = { loadWorkingDiff(client, machineId, root) })
                        }
                        "Файлы" -> FilesTab(client, machineId, root) { path, _ ->
                            viewer = Viewer.File(path)
                        }
                        else -> ShellTab(client, machineId, root)
                    }
                }
                is Viewer.File -> FileViewer(client, machineId, current.path, root, onInsertPath)
                is Viewer.Diff -> DiffViewer(current.load)
            }
        }
    }
}
