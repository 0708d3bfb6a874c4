/*
 * Archives one session by id through the client, passing true as archive's second argument.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal class ArchiveSession45 : suspend (HappierClient, String) -> Unit {
    override suspend fun invoke(
        c: HappierClient,
        id: String,
    ): Unit {
        c.archive(id, true)
    }
}
