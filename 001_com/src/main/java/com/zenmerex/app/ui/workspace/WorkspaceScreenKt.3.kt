package com.zenmerex.app.ui.workspace

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.IconButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Рабочее пространство машины: файлы (старт — homeDir, открытие файла — просмотр) и терминал.
 */
@Suppress("ktlint:standard:function-signature")
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun WorkspaceScreen(
    machine: Machine,
    client: HappierClient,
    isAlive: Boolean,
    onBack: () -> Unit,
    onInsertPath: (String) -> Unit,
) {
    var dir by remember { mutableStateOf<String?>(null) }
    var dirError by remember { mutableStateOf<String?>(null) }
    var openFile by remember { mutableStateOf<String?>(null) }
    var tab by rememberSaveable { mutableStateOf(WorkspaceTab.FILES) }
    // Restarts whenever the machine or its liveness changes. While the machine is not alive, the
    // previous state is kept untouched. Otherwise all state is cleared before fetching, so the
    // files of an earlier machine never show under the new one.
    LaunchedEffect(machine.id, isAlive) {
        if (!isAlive) return@LaunchedEffect
        dir = null
        dirError = null
        openFile = null
        // The tab is forced back to Files each time the effect runs for a live machine, even
        // though it is otherwise saveable.
        tab = WorkspaceTab.FILES
        // A failure is shown as text in place of the list. The terminal still receives a null cwd
        // in that case.
        runCatching { client.homeDir(machine.id) }
            .onSuccess { dir = it }
            .onFailure { dirError = ErrorText.of(it) }
    }
    val title =
        when {
            openFile != null -> RemotePath.relative(openFile, dir)
            dir != null -> RemotePath.relative(dir, dir)
            else -> machine.displayName
        }
    Column(Modifier.fillMaxSize()) {
        // Шапка с «назад».
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Text("←", fontSize = 18.sp) }
            AppText(
                title,
                Modifier
                    .weight(1f)
                    .padding(end = 12.dp),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        HorizontalDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // These labels must match the strings in WorkspaceTabChip's icon mapping.
            WorkspaceTabChip(
                label = "Файлы",
                selected = tab == WorkspaceTab.FILES,
                onClick = { tab = WorkspaceTab.FILES },
            )
            WorkspaceTabChip(
                label = "Терминал",
                selected = tab == WorkspaceTab.TERMINAL,
                onClick = { tab = WorkspaceTab.TERMINAL },
            )
        }
        HorizontalDivider()
        when (tab) {
            WorkspaceTab.FILES -> {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f),
                ) {
                    // Order matters. An open file wins over a directory error, and the error wins
                    // over the spinner.
                    when {
                        openFile != null ->
                            FileViewer(client, machine.id, openFile.orEmpty(), dir, onInsertPath)
                        dirError != null -> ErrorText(dirError.orEmpty())
                        dir == null -> Loading()
                        else -> DirList(client, machine.id, dir.orEmpty(), { openFile = it }, onInsertPath)
                    }
                }
            }
            WorkspaceTab.TERMINAL -> {
                TerminalTab(
                    machine = machine,
                    client = client,
                    isAlive = isAlive,
                    defaultCwd = dir,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun WorkspaceTab.label(): String =
    when (this) {
        WorkspaceTab.FILES -> "Файлы"
        WorkspaceTab.TERMINAL -> "Терминал"
    }

@Composable
private fun WorkspaceTabChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // The leading icon is chosen by matching the label text. Renaming a tab label without updating
    // this mapping falls back to "·".
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { AppText(label) },
        leadingIcon = {
            AppText(
                text =
                    when (label) {
                        "Файлы" -> "›"
                        "Терминал" -> "/"
                        else -> "·"
                    },
                style = MaterialTheme.typography.labelSmall,
                fontFamily = Mono,
                fontWeight = FontWeight.Bold,
            )
        },
        colors =
            FilterChipDefaults.filterChipColors(
                selectedContainerColor = Accent,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary,
            ),
        border =
            FilterChipDefaults.filterChipBorder(
                enabled = true,
                selected = selected,
                borderColor = MaterialTheme.colorScheme.outlineVariant,
                selectedBorderColor = Accent,
                borderWidth = 1.dp,
                selectedBorderWidth = 1.dp,
            ),
    )
}

@Composable
private fun FileViewer(
    client: HappierClient,
    machineId: String,
    path: String,
    root: String?,
    onInsertPath: (String) -> Unit,
) {
    var lines by remember { mutableStateOf<List<String>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Survives configuration changes, unlike the loaded lines, which are read again.
    var wrap by rememberSaveable { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Keyed on the path only, so a new path triggers a new read.
    LaunchedEffect(path) {
        runCatching { client.fsRead(machineId, path) }
            .onSuccess { bytes ->
                // Слишком большие и бинарные (с нулевым байтом в начале) файлы не показываем.
                if (bytes.size > 2_000_000) {
                    error = "Файл слишком большой для просмотра (${formatBytes(bytes.size)})"
                } else if (bytes.take(8000).any { it == 0.toByte() }) {
                    error = "Бинарный файл (${formatBytes(bytes.size)})"
                } else {
                    // Invalid UTF-8 sequences become replacement characters rather than failing.
                    // lines() splits on \n, \r\n and \r alike.
                    lines = bytes.decodeToString().lines()
                }
            }
            .onFailure { error = ErrorText.of(it) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AppText(
                RemotePath.relative(path, root),
                Modifier
                    .weight(1f)
                    .padding(start = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = { wrap = !wrap }) { AppText(if (wrap) "↩" else "→") }
            IconButton(onClick = {
                lines?.let { clipboard.setText(AnnotatedString(it.joinToString("\n"))) }
            }) { AppText("⧉") }
            // Inserts the same relative form shown in the header, not the absolute path.
            IconButton(onClick = { onInsertPath(RemotePath.relative(path, root)) }) { AppText("＋") }
        }
        HorizontalDivider()
        when {
            error != null -> ErrorText(error.orEmpty())
            lines == null -> Loading()
            else -> CodeLines(lines.orEmpty(), wrap) { Color.Unspecified to Color.Transparent }
        }
    }
}

@Composable
private fun FileRowMenu(
    client: HappierClient,
    machineId: String,
    path: String,
    root: String?,
    row: EntryRow,
    onThisDeleted: () -> Unit,
    onRefresh: () -> Unit,
    onInsertPath: (String) -> Unit,
) {
    val feedback = LocalWorkspaceFeedback.current
    var confirm by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    Row {
        IconButton(
            onClick = {
                onInsertPath(RemotePath.relative(path, root))
                feedback.message("Путь вставлен в чат")
            },
            content = { insertIconIcon() },
        )
        IconButton(
            onClick = {
                if (row.gitStatus == null) {
                    confirm = true
                    error = null
                } else {
                    feedback.message("Нельзя удалить файл с git-статусом")
                }
            },
            content = { AppText("✕") },
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { if (!deleting) confirm = false },
            confirmButton = {
                TextButton(onClick = {
                    deleting = true
                    error = null
                    CoroutineScope(Dispatchers.Main).launch {
                        runCatching { client.fsDelete(machineId, path) }
                            .onSuccess {
                                confirm = false
                                // A deleted directory is reported to the parent through its own
                                // callback. A deleted file only asks for a refresh.
                                if (row.isDirectory) onThisDeleted() else onRefresh()
                                feedback.message("Файл удалён")
                            }
                            .onFailure {
                                error = ErrorText.of(it)
                                feedback.message("Не удалось удалить файл")
                            }
                            .also { deleting = false }
                    }
                }, enabled = !deleting) { AppText(if (deleting) "Удаляем…" else "Удалить") }
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }, enabled = !deleting) { AppText("Отмена") }
            },
            title = { AppText("Удалить файл?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AppText("Файл будет удалён на машине: $path")
                    error?.let { msg ->
                        AppText(msg, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                    }
                }
            },
        )
    }
}

@Composable
private fun ErrorText(msg: String) {
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        AppText(msg, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center)
    }
}

@Composable
private fun Loading() {
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        CircularProgressIndicator()
    }
}
