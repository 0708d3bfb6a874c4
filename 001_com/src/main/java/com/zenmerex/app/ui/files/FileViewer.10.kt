package com.zenmerex.app.ui.files

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Forward
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.RotateRight
import androidx.compose.material.icons.outlined.Share
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.platform.BackHandler
import com.zenmerex.app.platform.edgeSwipeBack
import com.zenmerex.app.ui.chat.formatBytes
import kotlinx.coroutines.CoroutineScope

// The page for one viewed file: builds its title, subtitle, action list and frame.
@Composable
private fun FileViewerContent(
    targets: List<FileTarget>,
    pager: PagerState,
    pages: List<ViewerPage>,
    load: (Int, Int, String) -> Unit,
    videoKeys: Map<String, String>,
    files: RemoteFiles,
    forward: (() -> Unit)?,
    actions: FileActions,
    copies: SavedCopyRegistry,
    revealer: Revealer,
    onClose: () -> Unit,
    target: FileTarget,
    page: ViewerPage,
    dark: Boolean,
    focus: FocusRequester,
    scope: CoroutineScope,
    notice: MutableState<String>,
    zoomed: MutableState<Boolean>,
    more: @Composable ColumnScope.(FileTarget, () -> Unit) -> Unit,
) {
    val chrome = LocalViewerChrome.current
    // Rotation per page; reset when the set of files changes.
    val turns = remember(targets) { mutableStateMapOf<Int, Int>() }
    // Take keyboard focus once the viewer opens.
    LaunchedEffect(Unit) { focus.requestFocus() }
    BackHandler(onBack = onClose)
    val media = target.kind == FileKind.Image || target.kind == FileKind.Video
    val localFile = page.file
    // The length of the local copy wins over the size the target reports; the size is null only
    // when neither is known.
    val size = localFile?.length() ?: target.sizeBytes
    // A file attached here but not yet sent says so.
    val notSent = target.note
        ?: if (target.localPath != null) "на компьютере, ещё не отправлено" else null
    val notSentNote = notSent
    // The counter is one-based, so page 0 of 3 reads "1 из 3"; a single file shows no counter.
    val index = if (targets.size > 1) "${pager.currentPage + 1} из ${targets.size}" else null
    val title = when (target.kind) {
        // A null index is dropped, leaving just "Фото".
        FileKind.Image -> listOfNotNull("Фото", index).joinToString(" ")
        FileKind.Video -> listOfNotNull("Видео", index).joinToString(" ")
        else -> target.name
    }
    // A picture or clip names its sender when known.
    val subtitle = when {
        // For a picture or clip a known sender replaces the whole line; name, size and note appear
        // only when the sender is null.
        media -> target.from ?: listOfNotNull(
            target.name, size?.let { formatBytes(it) }, notSentNote,
        ).joinToString(" · ")
        else -> listOfNotNull(index, target.from ?: notSentNote, size?.let { formatBytes(it) }).joinToString(" · ")
    }
    // An empty subtitle, such as a lone document with no sender, note or size, is passed as null.
    val firstSubtitle = subtitle.ifBlank { null }
    // Copying and rotating need a picture held as a local file.
    val image = target.kind == FileKind.Image && page.file != null
    // Each page keeps its own quarter turns, wrapping to zero: 270 + 90 = 360, and 360 % 360 = 0.
    val rotate = { turns[pager.currentPage] = ((turns[pager.currentPage] ?: 0) + 90) % 360 }
    val turn = ViewerAction("Повернуть", Icons.Outlined.RotateRight, rotate)
    val actionsHere = buildList {
        if (forward != null) add(ViewerAction("Переслать", Icons.AutoMirrored.Outlined.Forward, forward))
        // Copying also needs the viewer chrome, which may be absent.
        if (chrome != null && image) add(ViewerAction("Копировать", Icons.Outlined.ContentCopy) { copyImage(chrome, page, notice) })
        // Saving and sharing are offered only once the page has a local file.
        if (page.file != null) {
            add(ViewerAction(actions.saveLabel, Icons.Outlined.Download) { save(target, scope, page, notice, copies, actions) })
            if (actions.canShare) add(ViewerAction("Поделиться", Icons.Outlined.Share) {
                // Share the file as it is on disk now.
                liveFile(page, notice)?.let { actions.share(it) }
            })
        }
        if (image) add(turn)
    }
    // The key handler is rebuilt only when the page, file set, pager or scope changes.
    val pageKeys = remember(page, targets, pager, scope) { pageKeyHandler(page, targets, pager, scope) }
    ViewerFrame(
        title = title,
        subtitle = firstSubtitle,
        caption = target.caption,
        dark = dark,
        actions = actionsHere,
        onClose = onClose,
        modifier = Modifier
            .edgeSwipeBack(onClose)
            .focusRequester(focus)
            // Focusable so key events reach it.
            .focusable()
            .onPreviewKeyEvent(pageKeys),
        more = { dismiss -> more(target, dismiss) },
        // Paging only within a set of several files.
        onPrev = if (targets.size > 1 && pager.currentPage > 0) ({ go(pager, targets, scope, -1) }) else null,
        onNext = if (targets.size > 1 && pager.currentPage < targets.size - 1) ({ go(pager, targets, scope, 1) }) else null,
        notice = notice.value,
        zoomable = target.kind == FileKind.Image,
    ) {
        when (target.kind) {
            // A page never rotated shows at 0 degrees.
            FileKind.Image -> ZoomedPicture(target, page, pager.currentPage, load, zoomed, turns[pager.currentPage] ?: 0)
            FileKind.Video -> RemoteVideo(page, videoKeys)
            else -> DocumentReader(localFile, files, if (chrome?.nightShift == true) ReadingTheme.Sepia else ReadingTheme.Plain)
        }
    }
}
