/*
 * Holds one attachment reference and extracts such references from message metadata JSON.
 */
package com.zenmerex.app.core.model

import kotlinx.serialization.json.JsonElement

data class AttachmentRef(
    val name: String,
    val path: String?,
    val mimeType: String?,
    val sizeBytes: Long?,
    val localPath: String? = null,
) {
    companion object {
        /**
         * Only blocks whose kind is attachments.v1 contribute. Items lacking a string name are
         * skipped, and an item repeating an earlier path-and-name pair is dropped, so happier wins
         * over happierAttachments. The result never sets localPath.
         */
        fun parse(meta: JsonElement?): List<AttachmentRef> {
            // Attachments may come in meta.happier or meta.happierAttachments;
            // both are parsed the same way.
            return listOf(meta.get("happier"), meta.get("happierAttachments"))
                .filter { it.get("kind").str == "attachments.v1" }
                .flatMap { it.get("payload").get("attachments").arr.orEmpty() }
                .mapNotNull { el ->
                    val name = el.get("name").str ?: return@mapNotNull null
                    AttachmentRef(
                        name = name,
                        path = el.get("path").str,
                        mimeType = el.get("mimeType").str,
                        sizeBytes = el.get("sizeBytes").long,
                    )
                }
                .distinctBy { it.path to it.name }
        }
    }
}
