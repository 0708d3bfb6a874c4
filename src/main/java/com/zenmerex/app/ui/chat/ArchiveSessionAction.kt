/*
 * Archives a session through the client, passing true as archive's second argument.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Archives the given session. */
class ArchiveSessionAction : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(client: HappierClient, id: String) { client.archive(id, true) }
}
