package com.zenmerex.app.ui.files

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.contracts.AttachmentDescriptor
import com.zenmerex.app.core.player.PlayItem
import com.zenmerex.app.ui.chat.InlinePicture
import com.zenmerex.app.ui.chat.MediaCard
import com.zenmerex.app.ui.chat.formatBytes
import com.zenmerex.app.ui.video.TranscribeAt
import com.zenmerex.app.ui.video.VideoCover
import com.zenmerex.app.ui.video.VideoProbe
import java.io.File
import kotlin.comparisons.minOf

private val AttachmentsMax = 420.dp

@Composable
private fun attachmentsCardWidth(mine: Boolean, media: List<BubbleAttachment>, scope: BoxWithConstraintsScope) {
    // The width is capped at 420.dp: a 600.dp container gives 420.dp, a 300.dp one stays 300.dp.
    MediaCard(mine = mine, items = media, maxWidth = minOf(scope.maxWidth, AttachmentsMax))
}

private fun onDisposeMediaFile(lease: MutableState<FileLease?>, scope: DisposableEffectScope): DisposableEffectResult =
    scope.onDispose {
        // A null lease does nothing on dispose.
        lease.value?.release()
    }

// Opens the tapped file in the gallery when it has siblings to page through, else on its own.
private fun openAmongTarget(
    whole: Boolean,
    chat: ((FileTarget) -> Pair<List<FileTarget>, Int>?)?,
    images: List<FileTarget>,
    gallery: ((List<FileTarget>, Int) -> Unit)?,
    open: (FileTarget) -> Unit,
    t: FileTarget,
) {
    // The chat-wide list is looked up only when whole is set, and when found it takes precedence
    // over the local image list.
    val wide = if (whole) chat?.invoke(t) else null
    val i = images.indexOf(t)
    when {
        gallery != null && wide != null -> gallery(wide.first, wide.second)
        // A local gallery needs more than one image and the tapped file in that list; indexOf
        // gives -1 otherwise, so the file opens alone.
        gallery != null && images.size > 1 && i >= 0 ->
            gallery(images, i)
        else -> open(t)
    }
}

private fun chatMediaOpen(openAmong: (FileTarget) -> Unit, group: List<ChatMediaItem>, i: Int) {
    // Throws if the item has no target, so callers must only pass items that have one.
    val target = group[i].target!!
    openAmong(target)
}

private fun chatMediaMenus(menus: FileMenus, group: List<ChatMediaItem>, i: Int) = run {
    val target = group[i].target!!
    menus.of(target)
}

@Composable
private fun chatMediaRow(group: List<ChatMediaItem>, alone: Boolean, i: Int, m: Modifier) {
    val g = group[i]
    // Keying on size and name as well makes the thumbnail restart when either changes, not only
    // the key.
    key(g.key, g.size, g.name) {
        MediaThumb(g.target, g.local, 0.dp, g.target, inBlock = m, ownHeight = alone, onClick = null)
    }
}

@Composable
private fun chatMediaRound(
    item: ChatMediaItem,
    target: FileTarget,
    sounds: Map<String, PlayItem>,
    queue: () -> Unit,
    unusedModifier: Modifier,
    at: TranscribeAt,
) {
    key(item.key) {
        RoundThumb(
            target = target,
            local = item.local,
            file = target,
            play = sounds[item.key],
            queue = queue,
            transcribeAt = at,
        )
    }
}

@Composable
private fun chatMediaVideo(target: FileTarget, probe: VideoProbe?, item: ChatMediaItem, m: Modifier) {
    PresentMedia(target = target, ready = probe?.cover != null)
    VideoCover(
        cover = probe?.cover,
        durationMs = probe?.durationMs,
        singleFooter = item.name,
        modifier = m,
        // The size label is shown only while the video has not been probed yet.
        label = if (probe == null) (item.size ?: target.sizeBytes)?.let(::formatBytes) else null,
    )
}

private fun messagePictureAt(
    pictures: List<AttachmentDescriptor>,
    targets: Map<AttachmentHandle, FileTarget>,
    openPhoto: (FileTarget) -> Unit,
    url: String,
): InlinePicture? {
    // No matching picture for the url gives null.
    val (d, t) = rememberMessagePicturesFind(pictures, targets, url) ?: return null
    return InlinePicture(d.name, null, null) { mod ->
        MediaThumb(
            target = t,
            local = t.localPath?.let { File(it) },
            size = 0.dp,
            file = t,
            inText = mod,
            onClick = remember(openPhoto, t) { { openPhoto(t) } },
        )
    }
}

@Composable
private fun generatedImageRow(
    targets: List<FileTarget>,
    open: (FileTarget) -> Unit,
    scope: FlowRowScope,
) {
    targets.forEach { t ->
        val size = if (targets.size == 1) 200.dp else 104.dp
        MediaThumb(t, null, size, onClick = remember(open, t) { { open(t) } })
    }
}
