/*
 * Records a file whose existence on the chat's machine was checked, with optional mime, size and
 * modification time; sizeBytes only returns size.
 */
package com.zenmerex.app.core.model

/**
 * A file on the chat's machine whose existence was checked, so a message mentioning its path can
 * carry it as an attachment.
 */
data class KnownMessageFile(
    val path: String,
    val name: String,
    val mimeType: String? = null,
    val size: Long? = null,
    val modified: Long? = null,
) {
    val sizeBytes: Long? get() = size
}
