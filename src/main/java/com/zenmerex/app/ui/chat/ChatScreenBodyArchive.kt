/*
 * Calls the client's archive for the given id, with the flag set to true.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal class ChatScreenBodyArchive() {
    suspend operator fun invoke(client: HappierClient, id: String) { client.archive(id, true) }
}
