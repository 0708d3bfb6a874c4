package com.zenmerex.app.ui.chat

import java.io.File

/** One entry in the composer's attachment tray. */
data class AttachmentDraft(
    val id: String,
    /** Local copy of the attachment's content. */
    val file: File,
    val name: String,
    val mimeType: String?,
    val sizeBytes: Long,
    /** Progress, or null when there is none. */
    val progress: Float? = null,
    val error: String? = null,
    /** Send as a plain file instead of an inline image. */
    val asFile: Boolean = false,
) {
    /**
     * A null MIME type gives false. The match is case-sensitive, so "IMAGE/png" does not count.
     */
    val isImage: Boolean get() = mimeType?.startsWith("image/") == true

    /** What the attachment chip shows. */
    val label: String get() = name

    /** The handle the composer removes the attachment by. */
    val token: String get() = id
}
