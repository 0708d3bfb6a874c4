/*
 * Describes a file to open or save, either on a remote machine or already on the phone, and
 * derives its kind, mime type and phone save place. A bound media handle decides first; otherwise
 * a usable mime type decides, then the name's extension through MediaRefs. The instance properties
 * call the companion functions, so raw name and mime pairs follow the same rules.
 */
package com.zenmerex.app.ui.files

import com.zenmerex.app.core.contracts.AttachmentKind
import com.zenmerex.app.core.model.FileKind
import com.zenmerex.app.core.model.MediaRefs
import java.io.File

/**
 * The name defaults to the text after the last '/': "a/b/c.jpg" gives "c.jpg", and a path with no
 * '/' gives the whole path.
 */
data class FileTarget(
    val machineId: String,
    val path: String,
    val sessionId: String? = null,
    val name: String = path.substringAfterLast('/'),
    val sizeBytes: Long? = null,
    val localPath: String? = null,
    val note: String? = null,
    val mimeType: String? = null,
    val media: MediaBinding? = null,
    val cacheScope: String? = null,
    val cacheVersion: String? = null,
    val from: String? = null,
    val caption: String? = null,
    val title: String? = null,
) {
    // A bound media handle decides the kind; otherwise mime and name do.
    val kind: FileKind get() =
        when (media?.kind) {
            AttachmentKind.Image -> FileKind.Image
            AttachmentKind.Video -> FileKind.Video
            else -> kindOf(name, mimeType)
        }
    /**
     * The media repository's answer is used when media is bound; mimeOf is the fallback when media
     * is null or yields nothing.
     */
    val mime: String get() = media?.let { it.repository.mimeType(it.handle) }
        ?: mimeOf(name, mimeType)

    // Images and videos go to the gallery.
    val toGallery: Boolean get() = kind == FileKind.Image || toGallery(name, mime)
    /** The phone save place this kind lands in. */
    val phonePlace: String get() = phonePlace(name, if (kind == FileKind.Image) "image/*" else mime)

    /**
     * local marks the file with machineId "local" and reads sizeBytes once, when the target is
     * built.
     */
    companion object {
        /** A file already on the phone. */
        fun local(f: File, name: String = f.name, note: String? = null, mimeType: String? = null) =
            FileTarget(machineId = "local", path = f.path, name = name, sizeBytes = f.length(), localPath = f.path, note = note, mimeType = mimeType)

        /** Mime prefix first; without one the name extension decides. */
        fun kindOf(name: String, mimeType: String?): FileKind =
            when {
                // "image/png" gives Image without looking at the name.
                mimeType?.startsWith("image/") == true -> FileKind.Image
                mimeType?.startsWith("video/") == true -> FileKind.Video
                else -> MediaRefs.kind(name)
            }

        // A blank mime or "application/octet-stream" counts as missing, so "clip.mp4" sent as
        // octet-stream gets MediaRefs.mime("clip.mp4").
        fun mimeOf(name: String, mimeType: String?): String =
            mimeType?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
                ?: MediaRefs.mime(name)

        // Video is judged by the resolved mime rather than the kind.
        fun toGallery(name: String, mimeType: String?): Boolean =
            kindOf(name, mimeType) == FileKind.Image ||
                mimeOf(name, mimeType).startsWith("video/")

        fun phonePlace(name: String, mimeType: String?): String =
            kindOf(name, mimeType).let {
                PhoneSaves.place(
                    it == FileKind.Image,
                    mimeOf(name, mimeType).startsWith("video/"),
                )
            }
    }
}
