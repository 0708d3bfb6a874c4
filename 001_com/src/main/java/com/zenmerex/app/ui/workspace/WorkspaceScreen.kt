package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.files.FileTarget
import com.zenmerex.app.ui.files.FileViewer

private const val MAX_VIEW_BYTES = 2_000_000

/** Full-screen file + git workspace for a session (Files/Changes). */
@Composable
fun WorkspaceScreen(
    client: HappierClient,
    session: SessionInfo,
    onBack: () -> Unit,
    onInsertPath: (String) -> Unit,
) {
    val machineId = session.machineId
    // A session without a path is browsed from the filesystem root, and every panel and media
    // target uses this as its cwd.
    val root = session.path ?: "/"
    // Only the tab index survives configuration changes; the open file and media target use plain
    // remember and reset.
    var tab by rememberSaveable { mutableIntStateOf(0) } // 0 Files, 1 Changes
    val viewer = remember { mutableStateOf<com.zenmerex.app.core.model.GitFileEntry?>(null) }
    val media = remember { mutableStateOf<FileTarget?>(null) }

    // Media viewer overlay; closing it clears the target.
    media.value?.let { target -> FileViewer(target) { media.value = null } }

    // In-workspace back handling: close the open file before leaving.
    BackHandler {
        // System back closes the open file first and leaves the workspace only when no file is
        // open.
        if (viewer.value != null) viewer.value = null else onBack()
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar(
                title = viewer.value?.fileName ?: session.displayName(),
                onBack = { if (media.value != null) media.value = null else if (viewer.value != null) viewer.value = null else onBack() },
            )
        val machId = machineId
        // Without a machine id nothing can be listed or opened, so only the message is shown.
        if (machId == null) {
            ErrorText("This session has no machine; open is unavailable.")
        } else {
            val v = viewer.value
            val m = media.value
            when {
                // Media takes precedence over the inline file, and the viewer state is kept
                // underneath, so closing media returns to the file it came from.
                m != null -> Unit // rendered by FileViewer overlay above
                v != null -> InlineFileViewer(
                    client = client,
                    machineId = machId,
                    cwd = root,
                    entry = v,
                    onClose = { viewer.value = null },
                    onOpenMedia = { fileName, mime, kind ->
                        media.value = FileTarget(machId, client.machineCtx(machId), root, fileName, mime, kind)
                    },
                )
                else -> Column(modifier = Modifier.fillMaxSize()) {
                    TabRow(selectedTabIndex = tab) {
                        Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Files") })
                        Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Changes") })
                    }
                    // Any index other than 0 shows Changes.
                    when (tab) {
                        0 -> FileTreePanel(
                            client = client,
                            machineId = machId,
                            cwd = root,
                            selected = null,
                            onSelect = { viewer.value = it },
                            onInsertPath = onInsertPath,
                            onOpenMedia = { fileName, mime, kind ->
                                media.value = FileTarget(machId, client.machineCtx(machId), root, fileName, mime, kind)
                            },
                        )
                        else -> GitChangesPanel(
                            client = client,
                            machineId = machId,
                            cwd = root,
                            onOpenFile = { entry -> viewer.value = entry },
                            onOpenMedia = { fileName, mime, kind ->
                                media.value = FileTarget(machId, client.machineCtx(machId), root, fileName, mime, kind)
                            },
                        )
                    }
                }
            }
        }
    }
}
}

@Composable
private fun Loading() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(28.dp))
    }
}

@Composable
private fun ErrorText(msg: String) {
    AppText(msg, modifier = Modifier.padding(20.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/**
 * Maps a git change kind to its one-letter badge; unknown kinds fall back to "M".
 */
private fun kindLabel(kind: String): String = when (kind) {
    "added" -> "A"
    "untracked" -> "U"
    "deleted" -> "D"
    "renamed" -> "R"
    "copied" -> "C"
    "conflicted" -> "!"
    else -> "M"
}
