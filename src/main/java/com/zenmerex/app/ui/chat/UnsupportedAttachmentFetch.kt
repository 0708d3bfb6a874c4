/*
 * Fallback fetch: each call throws IllegalStateException naming the attachment.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef

/** Fetch that refuses every attachment. */
internal class UnsupportedAttachmentFetch {
    suspend operator fun invoke(from: String, a: AttachmentRef): AgentForwardFiles.Fetched =
        error("Не умею взять «${a.name}»")
}
