package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.video.RoundVideo
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.ui.video.VideoCovers
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Round video thumbnail shown through [RoundVideo]. The cover and duration come
 * from the [VideoCovers] cache, else they are probed from the file in the
 * background.
 *
 * [file], when set, is the file the context menu targets; otherwise the menu
 * targets [target], or the [local] file.
 */
@Composable
fun RoundThumb(
    target: FileTarget?,
    local: File?,
    file: FileTarget? = null,
    play: PlayItem? = null,
    queue: (() -> List<PlayItem>)? = remember(play) { { listOfNotNull(play) } },
    transcribeAt: TranscribeAt? = TranscribeAt.Right,
) {
    // Priority is the explicit file, then the target, then the local file.
    val menuTarget = file ?: target ?: local?.let { FileTarget.local(it) }
    val menu = rememberFileMenu(menuTarget)
    val media = rememberMediaFile(target, local)
    val cached = media.file
    // Null until a local copy exists, and nothing is probed then.
    val key = cached?.path
    // Keyed by the path, so a different file starts with fresh state; it is seeded from the cache
    // so a cached cover shows on the first frame.
    val probe = remember(key) { mutableStateOf<VideoProbe?>(cached?.let { VideoCovers.cached(it) }) }
    LaunchedEffect(key) {
        // A cache hit skips the probe. A new path cancels any load still running for the old one.
        if (cached != null && probe.value == null) {
            probe.value = withContext(Dispatchers.IO) { loadVideoProbe(cached) }
        }
    }
    // Ready only once both the local file and its cover exist.
    val ready = cached != null && probe.value?.cover != null
    PresentMedia(target = target, ready = ready)
    RoundVideo(
        file = cached,
        cover = probe.value?.cover,
        durationMs = probe.value?.durationMs,
        name = target?.name ?: local?.name ?: menuTarget?.name ?: "",
        loading = if (media.loading) -1f else null,
        onFetch = remember(media) { { media.fetch() } },
        menuActions = menu,
        playItem = play,
        playQueue = queue,
        transcribeAt = transcribeAt,
    )
}

private const val SAVE_PERCENT = 100
private const val SAVE_RING_WIDTH_DP = 2.5f

/** Status text of a save step: copying, else the download percentage, else downloading. */
fun saveWords(step: SaveStep): String {
    val part = step.part
    return when {
        step.copying -> "Сохраняю…"
        // Null or zero shows plain text rather than "0%". For example, 0.437 shows 43%, and a part
        // above 1 is capped at 100%.
        part != null && part > 0f ->
            "Скачиваю… ${(part * SAVE_PERCENT).toInt().coerceIn(0, SAVE_PERCENT)}%"
        else -> "Скачиваю…"
    }
}

/** Progress ring around the save button: spinner, or fill by the byte part. */
@Composable
private fun SaveRing(step: SaveStep, tint: Color, size: Dp) {
    val part = step.part
    // Uses the same conditions as saveWords, so the spinner always goes with the text that has no
    // percentage.
    if (step.copying || part == null || part <= 0f) {
        CircularProgressIndicator(Modifier.size(size), color = tint, strokeWidth = SAVE_RING_WIDTH_DP.dp)
    } else {
        CircularProgressIndicator(
            progress = { part },
            modifier = Modifier.size(size),
            color = tint,
            strokeWidth = SAVE_RING_WIDTH_DP.dp,
            trackColor = tint.copy(alpha = 0.3f),
        )
    }
}

/** Icon for each file kind. */
fun kindIcon(kind: FileKind): ImageVector = when (kind) {
    FileKind.Image -> Icons.Outlined.Image
    FileKind.Video -> Icons.Outlined.Movie
    FileKind.Pdf -> Icons.Outlined.PictureAsPdf
    FileKind.Markdown -> Icons.Outlined.Description
    FileKind.Text -> Icons.Outlined.Description
    FileKind.Other -> Icons.AutoMirrored.Outlined.InsertDriveFile
}
