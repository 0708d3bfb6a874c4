package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.io.File
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.ui.AppText

/**
 * Decisions around a drag aimed at the chat window: which half of the zone
 * it is over, and what a dropped batch turns into.
 */
object FileDrop {
    /** Whether the drag carries media, and whether the drop attaches it as a file. */
    data class State(val hasMedia: Boolean, val asFile: Boolean)

    /**
     * The upper half of [bounds] attaches as a file, the lower half does not.
     * Without media, or without a known pointer position, the drop is always
     * taken as a file.
     */
    fun stateAt(hasMedia: Boolean, bounds: Rect, point: Offset?): State =
        State(hasMedia, asFile = !hasMedia || point == null || point.y < bounds.center.y)

    /** The batch parted: that which attaches as-is, and that which does not attach. */
    data class Split(val files: List<File>, val folders: List<File>)

    /** Paths that are neither a regular file nor a directory end up in neither list. */
    fun split(dropped: List<File>): Split =
        Split(
            files = dropped.filter(File::isFile),
            folders = dropped.filter(File::isDirectory),
        )

    /**
     * Counts as attached as soon as one regular file is in the batch.
     */
    fun refusal(split: Split): String? = refusal(split.files.isNotEmpty(), split.folders)

    /** Message explaining why folders were not attached, or null when there were none. */
    fun refusal(
        attached: Boolean,
        folders: List<File>,
    ): String? =
        when {
            /**
             * No folders means no message, even when nothing attaches at all.
             */
            folders.isEmpty() -> null
            /**
             * Checked before the folder count, so with files attached the folders go unnamed
             * however many there are.
             */
            attached -> "Прикреплены только файлы: папки не прикрепить"
            /**
             * Only a lone folder is named in the message.
             */
            folders.size == 1 -> "Папку «${folders.single().name}» не прикрепить — перетащите файлы из неё"
            else -> "Папки не прикрепить — перетащите файлы из них"
        }
}

/**
 * Overlay for choosing how dropped files are delivered: as uncompressed files,
 * or, when the drop contains media ([FileDrop.State.hasMedia]), as compressed
 * media. The zones are stacked vertically; the one matching the current choice
 * is highlighted, the other uses the neutral surface.
 */
@Composable
fun FileDropOverlay(
    state: FileDrop.State,
    modifier: Modifier = Modifier,
) {
    val c = MaterialTheme.colorScheme
    // Padding comes before background, so the 8dp margin stays uncovered and the 94%-opaque panel
    // is drawn only inside it, letting the content beneath show faintly.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(8.dp)
            .background(c.surface.copy(alpha = 0.94f), RoundedCornerShape(16.dp)),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both zones take weight 1f, so with media they split the height in half; without media
        // this zone alone fills the column.
        DropZone(
            label = if (state.hasMedia) "Без сжатия" else "Прикрепить файлы",
            chosen = state.asFile,
            media = false,
            modifier = Modifier.weight(1f),
        )
        if (state.hasMedia) {
            // The compressed option is only offered for media.
            DropZone(
                label = "Со сжатием",
                chosen = !state.asFile,
                media = true,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * One selection zone: the [chosen] one reads as the active choice
 * (primary-container tint on onPrimaryContainer ink), the other uses the
 * neutral surface (onSurfaceVariant ink).
 */
@Composable
private fun DropZone(label: String, chosen: Boolean, media: Boolean, modifier: Modifier) {
    val c = MaterialTheme.colorScheme
    val ink = if (chosen) c.onPrimaryContainer else c.onSurfaceVariant
    val bg = if (chosen) c.primaryContainer else c.surfaceContainerHigh
    // Merging descendants makes each zone a single accessibility node that reads the label
    // together with its selected state.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(bg, RoundedCornerShape(12.dp))
            .semantics(mergeDescendants = true) { selected = chosen },
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The icon has no description because the label beside it carries the meaning.
            Icon(
                if (media) Icons.Outlined.PhotoLibrary else Icons.Outlined.AttachFile,
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = ink,
            )
            AppText(label, color = ink, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        }
    }
}
