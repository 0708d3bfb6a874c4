/*
 * Suspending call that cancels a table by its id.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Отменяет стол. */
suspend fun cancelTable(client: HappierClient, id: String) {
    // Any exception from the cancel reaches the caller uncaught.
    TablePlay.cancel(client, id)
}
