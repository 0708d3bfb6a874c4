/*
 * A suspending callback that calls loadOlder on the client for the stored id, forwarding the
 * optional reader value unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope

// Дочитываем историю назад
internal class LoadOlderAction(
    private val client: HappierClient,
    private val id: String,
    private val reader: Any?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        client.loadOlder(id, reader = reader)
    }
}
