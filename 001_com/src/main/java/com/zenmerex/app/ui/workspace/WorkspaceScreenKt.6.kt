package com.zenmerex.app.ui.workspace

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.files.FileTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each read/write pair wraps one Compose state holder. A write notifies readers of that holder.
 */
private fun readWorkspaceTab(tabState: MutableIntState): Int = tabState.intValue
private fun writeWorkspaceTab(tabState: MutableIntState, value: Int) { tabState.intValue = value }

private fun readViewer(viewerState: MutableState<Viewer?>): Viewer? = viewerState.value
private fun writeViewer(viewerState: MutableState<Viewer?>, value: Viewer?) { viewerState.value = value }

private fun readMedia(mediaState: MutableState<FileTarget?>): FileTarget? = mediaState.value
private fun writeMedia(mediaState: MutableState<FileTarget?>, value: FileTarget?) { mediaState.value = value }

private fun readScmStatus(statusState: MutableState<HappierClient.ScmStatus?>): HappierClient.ScmStatus? = statusState.value
private fun writeScmStatus(statusState: MutableState<HappierClient.ScmStatus?>, value: HappierClient.ScmStatus?) { statusState.value = value }

private fun readChangesError(errorState: MutableState<String?>): String? = errorState.value
private fun writeChangesError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readChangesReload(reloadState: MutableIntState): Int = reloadState.intValue
private fun writeChangesReload(reloadState: MutableIntState, value: Int) { reloadState.intValue = value }

private fun readFilesPath(pathState: MutableState<String>): String = pathState.value
/**
 * Unlike the other accessors, this writer is internal, so it is visible across the module.
 */
internal fun writeFilesPath(pathState: MutableState<String>, value: String) { pathState.value = value }

private fun readFileEntries(entriesState: MutableState<List<HappierClient.FsEntry>>): List<HappierClient.FsEntry> = entriesState.value
private fun writeFileEntries(entriesState: MutableState<List<HappierClient.FsEntry>>, value: List<HappierClient.FsEntry>) { entriesState.value = value }

private fun readFilesError(errorState: MutableState<String?>): String? = errorState.value
private fun writeFilesError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readShowHidden(showHiddenState: MutableState<Boolean>): Boolean = showHiddenState.value
private fun writeShowHidden(showHiddenState: MutableState<Boolean>, value: Boolean) { showHiddenState.value = value }

private fun readFileLines(linesState: MutableState<List<String>>): List<String> = linesState.value
private fun writeFileLines(linesState: MutableState<List<String>>, value: List<String>) { linesState.value = value }

private fun readFileViewerError(errorState: MutableState<String?>): String? = errorState.value
private fun writeFileViewerError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readWrap(wrapState: MutableState<Boolean>): Boolean = wrapState.value
private fun writeWrap(wrapState: MutableState<Boolean>, value: Boolean) { wrapState.value = value }

private fun readDiffLines(linesState: MutableState<List<String>>): List<String> = linesState.value
private fun writeDiffLines(linesState: MutableState<List<String>>, value: List<String>) { linesState.value = value }

private fun readDiffError(errorState: MutableState<String?>): String? = errorState.value
private fun writeDiffError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readCommits(commitsState: MutableState<List<HappierClient.Commit>>): List<HappierClient.Commit> = commitsState.value
private fun writeCommits(commitsState: MutableState<List<HappierClient.Commit>>, value: List<HappierClient.Commit>) { commitsState.value = value }

private fun readHistoryError(errorState: MutableState<String?>): String? = errorState.value
private fun writeHistoryError(errorState: MutableState<String?>, value: String?) { errorState.value = value }

private fun readShellCommand(commandState: MutableState<String>): String = commandState.value
private fun writeShellCommand(commandState: MutableState<String>, value: String) { commandState.value = value }

private fun readShellRunning(runningState: MutableState<Boolean>): Boolean = runningState.value
private fun writeShellRunning(runningState: MutableState<Boolean>, value: Boolean) { runningState.value = value }

/**
 * The index is stored as given, with no range check against the tab count.
 */
private fun selectWorkspaceTab(index: Int, tabState: MutableIntState) {
    writeWorkspaceTab(tabState, index)
}

private fun onViewerBack(onBack: () -> Unit, viewerState: MutableState<Viewer?>) {
    // Back closes an open viewer first. onBack runs only when no viewer is showing.
    if (readViewer(viewerState) != null) {
        writeViewer(viewerState, null)
    } else {
        onBack()
    }
}

/**
 * The sheet uses the same back rule as the screen, so the two cannot drift apart.
 */
private fun onViewerBackFromSheet(onBack: () -> Unit, viewerState: MutableState<Viewer?>) {
    onViewerBack(onBack, viewerState)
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
