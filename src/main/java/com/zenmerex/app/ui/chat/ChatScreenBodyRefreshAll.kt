/*
 * Keeps one client and forwards run to its refreshAll, suspending until that call returns.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

internal class ChatScreenBodyRefreshAll(private val client: HappierClient) {
    suspend fun run() { client.refreshAll() }
}
