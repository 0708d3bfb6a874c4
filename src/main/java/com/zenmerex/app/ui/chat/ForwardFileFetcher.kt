/*
 * Thin wrapper that passes its client, source and attachment straight to ForwardFileFetch.file.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.sync.HappierClient

/** Fetches one chat attachment through [ForwardFileFetch]. */
internal class ForwardFileFetcher(private val client: HappierClient) {
    suspend operator fun invoke(from: String, a: AttachmentRef): AgentForwardFiles.Fetched =
        ForwardFileFetch.file(client, from, a)
}
