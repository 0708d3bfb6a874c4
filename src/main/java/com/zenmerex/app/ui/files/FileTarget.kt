package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import java.io.File

/** Что именно открыть. */
data class FileTarget(
    val machineId: String,
    val path: String,
    val sessionId: String? = null,
    val name: String = path.substringAfterLast('/'),
    val sizeBytes: Long? = null,
    /** Локально уже скачанный файл. */
    val localPath: String? = null,
    /** Короткое пояснение. */
    val note: String? = null,
    val mimeType: String? = null,
    /** Provider-driven byte reader. */
    val media: MediaBinding? = null,
    /** Владелец кэша открытых файлов. Файл разных владельцев не должен делить один cache-key. */
    val cacheScope: String? = null,
    /** Значение, которое меняется вместе с содержимым файла. */
    val cacheVersion: String? = null,
    /** Кто прислал файл — «Вы» и т.п. */
    val from: String? = null,
    /** Подпись пришедшего файла. */
    val caption: String? = null,
    val title: String? = null,
) {
    /** Как открывать: по типу вложения, по MIME, иначе по расширению. */
    val kind: FileKind
        get() = when (media?.kind) {
            // The attachment kind beats MIME and name: Image media named "a.pdf" still opens as an
            // image.
            AttachmentKind.Image -> FileKind.Image
            AttachmentKind.Video -> FileKind.Video
            else -> kindOf(name, mimeType)
        }

    /** Honest MIME: server metadata wins, extension is only a fallback. */
    val mime: String
        get() = media?.let { it.repository.mimeType(it.handle) } ?: mimeOf(name, mimeType)

    /** В галерею — фото и видео. */
    val toGallery: Boolean
        get() = kind == FileKind.Image || toGallery(name, mime)

    /** Куда файл сложится в телефоне. */
    val phonePlace: String
        get() = phonePlace(name, if (kind == FileKind.Image) "image/*" else mime)

    /**
     * sizeBytes is read once here; File.length gives 0 for a missing file.
     */
    companion object {
        /** Файл уже на этом телефоне — ссылается на настоящий путь, а не на выдуманный. */
        fun local(f: File, name: String = f.name, note: String? = null, mimeType: String? = null) =
            FileTarget(machineId = "local", path = f.path, name = name, sizeBytes = f.length(), localPath = f.path, note = note, mimeType = mimeType)

        /** Тип файла по MIME, иначе по имени. */
        fun kindOf(name: String, mimeType: String?): FileKind = when {
            // MIME is checked before the name, so "x.png" with "video/mp4" is Video.
            mimeType?.startsWith("image/") == true -> FileKind.Image
            mimeType?.startsWith("video/") == true -> FileKind.Video
            else -> MediaRefs.kind(name)
        }

        // A blank or application/octet-stream type counts as no type, so "photo.jpg" with
        // application/octet-stream resolves through its name.
        fun mimeOf(name: String, mimeType: String?): String = mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" } ?: MediaRefs.mime(name)
        // Images count through kindOf; videos count only through the resolved MIME starting with
        // "video/".
        fun toGallery(name: String, mimeType: String?): Boolean = kindOf(name, mimeType) == FileKind.Image || mimeOf(name, mimeType).startsWith("video/")

        /** Куда файл сложится в телефоне. */
        fun phonePlace(name: String, mimeType: String?): String =
            PhoneSaves.place(kindOf(name, mimeType) == FileKind.Image, mimeOf(name, mimeType).startsWith("video/"))
    }
}
