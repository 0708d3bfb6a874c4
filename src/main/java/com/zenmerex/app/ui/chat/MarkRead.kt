/*
 * Sets the session's read state to true through the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** Помечает диалог прочитанным. */
suspend fun markRead(client: HappierClient, id: String, seq: Long) {
    client.setReadState(id, true)
}
