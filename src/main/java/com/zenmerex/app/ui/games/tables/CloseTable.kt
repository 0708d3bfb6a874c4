/*
 * Suspending call that closes a table by its id.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Закрывает стол. */
suspend fun closeTable(client: HappierClient, id: String) {
    // Any exception from the close reaches the caller uncaught.
    TablePlay.close(client, id)
}
