package com.zenmerex.app.ui.chat

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import java.io.File

/**
 * Decisions around a drag aimed at the chat window: which half of the zone
 * it is over, and what a dropped batch turns into.
 */
internal object FileDrop {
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
