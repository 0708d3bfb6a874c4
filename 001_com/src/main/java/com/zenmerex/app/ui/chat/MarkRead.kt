/*
 * Marks the session with the given id as read through the client.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

private suspend fun markRead(client: HappierClient, id: String, position: Long) { client.setReadState(id, true) }
