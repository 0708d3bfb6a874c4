/*
 * Suspends until the client's connection flow emits Connected, then returns that state.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.flow.first

class AskAwaitConnection(private val client: HappierClient) {
    suspend fun await(): ConnState =
        client.connection.first { it == ConnState.Connected }
}
