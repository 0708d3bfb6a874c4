/*
 * Sends the given id to the client's autoArchive helper, which stops and archives it.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal class ChatScreenBodyStopAndArchive() {
    suspend operator fun invoke(client: HappierClient, id: String) { client.autoArchive.stopAndArchive(id) }
}
