/*
 * Archives the given id through the client, always passing true as the flag.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal suspend fun archiveStep(client: HappierClient, id: String) {
    client.archive(id, true)
}
