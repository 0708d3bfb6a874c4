package com.zenmerex.desktop

import java.awt.Frame
import java.io.File

/**
 * File dialogs, opened through [SystemFileDialogs].
 */
object DesktopDialogs {
    /**
     * Video extensions are included because the filter covers both photos and videos.
     */
    private val imageExtensions =
        listOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "mp4", "mov", "webm")

    /** When set, answers [saveAs] instead of the dialog. */
    @Volatile internal var saveAsOverride: ((name: String) -> File?)? = null

    /**
     * Lets the user pick several files; [images] narrows the choice to photos
     * and videos.
     */
    fun pickFiles(parent: Frame?, images: Boolean): List<File> = SystemFileDialogs.open(
        parent,
        title = if (images) "Фото и видео" else "Файлы",
        filters = if (images) {
            listOf(SystemFileDialogs.Filter("Фото и видео", imageExtensions))
        } else {
            emptyList()
        },
        multiple = true,
    )

    /**
     * Where a file should go, with [name] pre-filled. Returns null when cancelled.
     */
    fun saveAs(parent: Frame?, name: String): File? {
        // With an override set, no dialog opens and parent is not used.
        saveAsOverride?.let { return it(name) }
        return SystemFileDialogs.save(parent, "Сохранить", name)
    }
}
