package com.zenmerex.app.ui.workspace

// Left out of the build: the parts of the workspace screen that no caller reaches (the machine
// workspace with its terminal tab, the first Files/Changes body, and lifted lambdas of them).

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
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.theme.LocalDisplayPrefs
import com.zenmerex.app.ui.theme.LocalExtraColors
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.style.TextOverflow
import com.zenmerex.app.ui.theme.ExtraColors
import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.lang.runtime.SwitchBootstraps
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.coroutines.CoroutineScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.outlined.CallSplit
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import com.zenmerex.app.ui.IconButton
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material3.ListItem
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.ui.TextButton
import java.util.Date
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.zenmerex.app.ui.chat.formatBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.ImeAction
import com.zenmerex.app.ui.AppCard
import com.zenmerex.app.ui.AppTextField
import com.zenmerex.app.ui.theme.monoFontFamily
import com.zenmerex.app.ui.theme.monoStyle
import androidx.compose.runtime.MutableIntState
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import com.zenmerex.app.core.assistants.Assistants
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.outlined.WrapText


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

// Code area: scrolls horizontally unless lines are wrapped.
@Composable
private fun codeLinesContent(
    wrap: Boolean,
    horizontal: ScrollState,
    lines: List<String>,
    style: @Composable (String) -> Pair<Color, Color>,
    numbered: Boolean,
    digits: Int,
) {
    LazyColumn(
        Modifier.fillMaxSize()
            .background(LocalExtraColors.current.codeBackground)
            .then(if (wrap) Modifier else Modifier.horizontalScroll(horizontal)),
    ) {
        codeLinesItems(lines, style, wrap, numbered, digits)
    }
}

private fun KeyboardActionScope.shellTabRunCommand(
    scope: CoroutineScope, command: MutableState<String>,
    running: MutableState<Boolean>, runs: SnapshotStateList<ShellRun>,
    client: HappierClient, machineId: String, root: String,
) = shellTabExec(scope, command, running, runs, client, machineId, root)

@Composable
private fun shellTabRunItem(r: ShellRun, extra: ExtraColors) {
    Column(Modifier.fillMaxWidth()) {
        Text(r.command, fontFamily = FontFamily.Monospace, fontSize = 12.sp, color = extra.accent)
        Text(r.text, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
            color = if (r.exitCode == 0) extra.muted else MaterialTheme.colorScheme.error, maxLines = 200)
        if (r.timedOut) Text("(таймаут)", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
    }
}

private fun LazyListScope.shellTabRuns(runs: SnapshotStateList<ShellRun>, extra: ExtraColors) {
    items(runs) { shellTabRunItem(it, extra) }
}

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

private fun runShellCommand(
    scope: CoroutineScope,
    commandState: MutableState<String>,
    runningState: MutableState<Boolean>,
    runs: SnapshotStateList<ShellRun>,
    client: HappierClient,
    machineId: String,
    root: String,
) {
    // Trimming sends "  ls " as "ls" and turns all-whitespace input into the empty case below.
    val cmd = readShellCommand(commandState).trim()
    // A blank or whitespace-only command does nothing, and so does any command while one is
    // already running, so only one shell call is ever in flight.
    if (cmd.isEmpty() || readShellRunning(runningState)) return
    // The running flag is set and the input cleared before launching. A second submit arriving
    // before the coroutine starts therefore sees running=true and returns early.
    writeShellRunning(runningState, true)
    writeShellCommand(commandState, "")
    scope.launch {
        // A failed call is caught here. The run is still recorded, with null output and the
        // exception message, and the flag below is still reset.
        val outcome = runCatching { client.shell(machineId, root, cmd) }
        // Newest run goes to the top of the list.
        runs.add(0, ShellRun(cmd, outcome.getOrNull(), outcome.exceptionOrNull()?.message))
        writeShellRunning(runningState, false)
    }
}

internal fun LazyListScope.changesTabItems(
    status: HappierClient.ScmStatus,
    onOpen: (HappierClient.ScmEntry) -> Unit,
    extra: ExtraColors,
) {
    val entries = status.entries
    // Paths serve as lazy-list keys, so they must be unique within the list.
    items(entries, key = { it.path }) { e -> changesTabRow(e, onOpen, extra) }
}

internal fun LazyListScope.filesTabItems(
    entries: MutableState<List<HappierClient.FsEntry>?>,
    showHidden: MutableState<Boolean>,
    path: MutableState<String>,
    onOpenFile: (String, Long) -> Unit,
) {
    // A null list, not yet loaded, renders as no rows.
    val raw = entries.value ?: emptyList()
    // Dot-files are hidden unless the toggle is on.
    val shown = raw.filter { showHidden.value || !it.name.startsWith(".") }
    items(shown, key = { it.path }) { e -> filesTabRow(e, path, onOpenFile) }
}

/** Draw code lines as lazy items.
 */
internal fun LazyListScope.codeLinesItems(
    lines: List<String>, style: @Composable (String) -> Pair<Color, Color?>?, wrap: Boolean, numbered: Boolean, digits: Int,
) {
    // No key is given, so rows are tracked by position, and i also feeds the line number.
    itemsIndexed(lines) { i, l -> codeLinesRow(i, l, style, wrap, numbered, digits) }
}
