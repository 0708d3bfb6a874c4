package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.ui.DropdownMenuItem
import com.zenmerex.app.ui.zoomedAbout
import java.io.File

/** Масштабирует вокруг точки и не даёт сдвигу вывести кадр за края страницы. */
private fun zoomTo(
    onZoom: (Boolean) -> Unit,
    offset: MutableState<Offset>,
    scale: MutableFloatState,
    turn: Int,
    bitmap: ImageBitmap,
    page: IntSize,
    next: Float, from: Offset, to: Offset = from,
) {
    // The zoom is limited to 1x–6x, so pinching never shrinks the picture below its fitted size.
    val s = next.coerceIn(1f, 6f)
    val center = Offset(
        page.width / 2f, page.height / 2f,
    )
    // Gesture points are made relative to the page center. The ratio uses the old scale, so the
    // scale must be stored only after this call.
    val target = zoomedAbout(
        offset.value, from - center, to - center, s / scale.floatValue,
    )
    // Насколько увеличенный кадр выходит за страницу по каждой оси.
    val fitted = fitted(turn, bitmap, page)
    // This is half the overflow on each axis. For a fitted width of 400, s = 2 and a page width of
    // 600, that gives (800 - 600) / 2 = 100, so x stays within ±100. An axis that fits gets 0 and
    // stays centered.
    val swipe = (
        (maxOf(0f, (fitted.width * s - page.width) / 2))
            to
            (maxOf(0f, (fitted.height * s - page.height) / 2))
        )
    offset.value = Offset(
        target.x.coerceIn(-swipe.first, swipe.first),
        target.y.coerceIn(-swipe.second, swipe.second),
    )
    // The scale is set after the offset so that both describe the same frame.
    scale.floatValue = s
    // This reports true only while zoomed past 1x.
    onZoom(s > 1f)
}

private fun storeNotice(notice: MutableState<String>, it: String) {
    notice.value = it
}

/** Отпускает аренды страниц, когда просмотрщик уходит. */
private fun DisposableEffectScope.pagesDisposable(pages: List<ViewerPage>): DisposableEffectResult =
    onDispose { pages.forEach { it.lease?.release() } }

private fun keptHandle(copies: SavedCopyRegistry?, at: FileTarget, k: FileActions.Kept) {
    // Nothing is recorded when there is no registry or the kept copy has no handle.
    k.handle?.let { copies?.kept(at, it) }
}

/** Копирует картинку в буфер обмена и сообщает, как это получилось. */
private fun copyImageAction(chrome: ViewerChrome, page: ViewerPage, notice: MutableState<String>) {
    liveFile(page, notice)?.let { f ->
        storeNotice(
            notice,
            if (chrome.copyImage(f)) "Скопировано"
            else "Скопирован файл: эту картинку можно вставить как файл",
        )
    }
}

/** Overflow menu items of the viewer frame. */
@Composable
private fun ColumnScope.viewerContent(
    more: (@Composable (Int, () -> Unit, (String) -> Unit) -> Unit)?,
    pager: PagerState,
    page: ViewerPage,
    actions: FileActions,
    revealer: Revealer?,
    target: FileTarget,
    notice: MutableState<String>,
    close: () -> Unit,
) {
    // Caller items come first and get the current page index, the close callback and a notice
    // sink.
    more?.invoke(pager.currentPage, close) { storeNotice(notice, it) }
    DropdownMenuItem(
        text = { Text("Открыть в другом приложении") },
        onClick = {
            close()
            page.file?.let { openElsewhere(actions, page, notice, it) }
        },
        leadingIcon = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null) },
        enabled = page.file != null,
    )
    DropdownMenuItem(
        text = { Text("Сохранить как…") },
        onClick = {
            close()
            liveFile(page, notice)?.let(actions::saveAs)
        },
        leadingIcon = { Icon(Icons.Filled.Save, contentDescription = null) },
        enabled = page.file != null,
    )
    // Если цель сама не указывает на файл, берём путь открытого файла,
    // пока его аренда не истекла.
    val revealTarget =
        if (revealer?.fileFor(target) != null) target
        else {
            // A page with no lease counts as valid. Only an expired lease drops the path.
            page.file
                ?.takeIf { page.lease?.valid != false }
                ?.let { target.copy(path = it.path) }
        }
            ?: target
    // The item is shown only when the chosen target resolves to a file.
    if (revealer != null && revealer.fileFor(revealTarget) != null) {
        DropdownMenuItem(
            text = { Text("Показать в проводнике") },
            onClick = {
                close()
                // Если файла больше нет, говорим об этом прямо.
                if (liveFile(page, notice) != null && !revealer.reveal(revealTarget)) {
                    storeNotice(
                        notice,
                        if (revealer.fileFor(revealTarget) == null) "Файла уже нет на этом компьютере"
                        else "Не удалось открыть проводник",
                    )
                }
            },
            leadingIcon = { Icon(Icons.Filled.FolderOpen, contentDescription = null) },
        )
    }
    DropdownMenuItem(
        text = { Text("Загрузить заново") },
        onClick = {
            close()
            // Сбросить файл и начать новую попытку загрузки.
            page.file = null
            page.attempt++
        },
        leadingIcon = { Icon(Icons.Filled.Refresh, contentDescription = null) },
    )
}
