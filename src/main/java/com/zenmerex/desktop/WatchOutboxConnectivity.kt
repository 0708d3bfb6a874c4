/*
 * Suspends while collecting connection states, telling the outbox on every Connected state and
 * ignoring the rest.
 */
package com.zenmerex.desktop

import com.zenmerex.app.core.net.ConnState
import com.zenmerex.app.core.outbox.OutboxSender
import com.zenmerex.app.core.sync.HappierClient

internal suspend fun watchOutboxConnectivity(
    client: HappierClient,
    outbox: OutboxSender,
) {
    client.connection.collect { state ->
        if (state == ConnState.Connected) outbox.onConnectivity()
    }
}
