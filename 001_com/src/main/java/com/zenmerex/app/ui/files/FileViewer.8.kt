package com.zenmerex.app.ui.files

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.IntSize
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.ui.GifPictures
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Viewer helpers: the save and open-elsewhere actions, the pager step, and the state accessors
// for the video page and the zoomable image.

/**
 * Saves the page's file. If the [SavedCopyRegistry] already holds a copy, reports where it is
 * instead of saving again; if nothing was kept, falls back to save-as.
 */
internal fun save(
    target: FileTarget,
    scope: CoroutineScope,
    page: ViewerPage,
    notice: MutableState<String>,
    copies: SavedCopyRegistry?,
    actions: FileActions,
) {
    // When the page has no live file, nothing is launched.
    val file = liveFile(page, notice) ?: return
    scope.launch {
        // Everything that can throw runs inside `runCatching`, so a failure surfaces as the
        // `onFailure` "не сохранилось" notice instead of an uncaught coroutine error.
        runCatching {
            // With no registry, every save goes straight to keep.
            val existing = copies?.copyOf(target)
            // A registry entry whose copy no longer exists falls through to a fresh save, and the
            // new handle replaces it.
            when {
                // Already saved and the copy is still there → confirm the place.
                existing != null && withContext(Dispatchers.IO) { savedCopyExists(actions, existing) } ->
                    "Уже сохранено: ${savedPlace(existing, target)}"
                // Otherwise save fresh and remember the new handle; null when nothing was kept.
                else -> actions.keep(file)?.let { kept ->
                    kept.handle?.let { copies?.kept(target, it) }
                    "Сохранено: ${kept.where}"
                }
            }
        }.onSuccess { message ->
            if (message == null) actions.saveAs(file) else { notice.value = message }
        }.onFailure { e ->
            notice.value = "Не сохранилось: ${ErrorText.of(e)}"
        }
    }
}

internal fun openElsewhere(actions: FileActions, page: ViewerPage, notice: MutableState<String>, f: File) {
    // Used only as a gate; the passed f is what gets opened, not the returned file.
    liveFile(page, notice) ?: return
    if (!actions.open(f)) notice.value = "Нет приложения для этого файла"
}

/** Step the pager, clamped to the set. */
internal fun PagerState.go(targets: List<FileTarget>, scope: CoroutineScope, delta: Int) {
    val to = currentPage + delta
    // A target outside the set does nothing, so stepping past either end never wraps.
    if (to in targets.indices) scope.launch { animateScrollToPage(to) }
}

internal fun videoHanded(handed: MutableState<Boolean>): Boolean = handed.value
internal fun setVideoHanded(handed: MutableState<Boolean>, value: Boolean) { handed.value = value }

/** The loaded bitmap, or null. */
internal fun zoomBitmap(bmp: MutableState<ImageBitmap?>): ImageBitmap? = bmp.value
internal fun setZoomBitmap(bmp: MutableState<ImageBitmap?>, value: ImageBitmap?) { bmp.value = value }

/** The GIF frames, or null. */
internal fun zoomGif(gif: MutableState<GifPictures?>): GifPictures? = gif.value
internal fun setZoomGif(gif: MutableState<GifPictures?>, value: GifPictures?) { gif.value = value }
internal fun zoomScale(scale: MutableFloatState): Float = scale.floatValue
internal fun setZoomScale(scale: MutableFloatState, value: Float) { scale.floatValue = value }
internal fun zoomOffset(offset: MutableState<Offset>): Offset = offset.value
internal fun setZoomOffset(offset: MutableState<Offset>, value: Offset) { offset.value = value }

/** The running tap-zoom job, if any. */
internal fun zoomTapJob(tapZoom: MutableState<Job?>): Job? = tapZoom.value
internal fun setZoomTapJob(tapZoom: MutableState<Job?>, value: Job?) { tapZoom.value = value }

/** The sharper bitmap, or null. */
internal fun zoomSharp(sharp: MutableState<ImageBitmap?>): ImageBitmap? = sharp.value
internal fun setZoomSharp(sharp: MutableState<ImageBitmap?>, value: ImageBitmap?) { sharp.value = value }

/**
 * Reads the latest callback each time, so a callback swapped after composition is the one
 * returned.
 */
internal fun zoomOutside(outside: State<() -> Unit>): () -> Unit = outside.value

/** Size of [b], turned by [turn] degrees, fitted inside [page] keeping its aspect ratio. */
internal fun zoomFitted(turn: Int, b: ImageBitmap, page: IntSize): Size {
    // Ninety and 270 (also -90, since -90 % 180 is -90) swap width and height, so a bitmap turned
    // sideways is fitted with its turned shape.
    val turned = turn % 180 != 0
    val iw = (if (turned) b.height else b.width).toFloat()
    val ih = (if (turned) b.width else b.height).toFloat()
    // The smaller ratio keeps both sides inside the page. For a 2000×1000 bitmap on a 1080×1920
    // page, k = min(0.54, 1.92) = 0.54, giving 1080×540.
    val k = minOf(page.width / iw, page.height / ih)
    return Size(iw * k, ih * k)
}
