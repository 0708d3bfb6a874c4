package com.zenmerex.app.ui.workspace

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.AppText
import com.zenmerex.app.ui.files.FileTarget

private fun setViewer(state: MutableState<Viewer?>, v: Viewer?) { state.value = v }

private fun setMedia(state: MutableState<FileTarget?>, v: FileTarget?) { state.value = v }

private fun selectTab(i: Int, tabState: MutableIntState) { tabState.intValue = i }

@Composable
private fun TabLabel(t: String) = AppText(t, maxLines = 1)

/** One tab per title; clicking a tab stores its index in [tabState]. */
@Composable
private fun WorkspaceTabs(tabs: List<String>, current: Int, tabState: MutableIntState) {
    tabs.forEachIndexed { i, t ->
        val sel = current == i
        // Keyed on the state and index so each tab keeps the same click lambda across
        // recompositions, and a new one is built only when either changes.
        val select = remember(tabState, i) { { selectTab(i, tabState) } }
        Tab(selected = sel, onClick = select, text = { TabLabel(t) })
    }
}

/** Open a changed entry's diff in the viewer. */
private fun openScmDiff(
    client: HappierClient,
    machineId: String,
    root: String,
    viewer: MutableState<Viewer?>,
    e: HappierClient.ScmEntry,
) {
    // The title is the last path segment, and a path without '/' is used whole.
    setViewer(
        viewer,
        Viewer.Diff(e.path.substringAfterLast('/'), scmDiffLoader(client, machineId, root, e)),
    )
}

/** Open a file: text in the code viewer, any other kind in the media viewer. */
private fun openFileOrMedia(
    machineId: String,
    session: SessionInfo,
    viewer: MutableState<Viewer?>,
    media: MutableState<FileTarget?>,
    path: String,
    size: Long?,
) {
    val kind = MediaRefs.kind(path)
    // Only Text goes to the code viewer. Every other kind goes to the media viewer.
    if (kind == FileKind.Text) {
        setViewer(viewer, Viewer.File(path))
    } else {
        // A null size is passed on unchanged.
        setMedia(
            media,
            FileTarget(machineId = machineId, path = path, sessionId = session.id, name = path.substringAfterLast('/'), size = size),
        )
    }
}

/** Open a commit's diff in the viewer. */
private fun openCommitDiff(
    client: HappierClient,
    machineId: String,
    root: String,
    viewer: MutableState<Viewer?>,
    c: HappierClient.Commit,
) {
    // The title is the short sha and the subject, separated by one space.
    setViewer(
        viewer,
        Viewer.Diff("${c.shortSha} ${c.subject}", commitDiffLoader(client, machineId, root, c)),
    )
}
