/*
 * Hands the full refresh to the client and suspends until refreshAll returns.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.sync.HappierClient

/** «Обновить всё». */
suspend fun refreshEverything(client: HappierClient) {
    client.refreshAll()
}
