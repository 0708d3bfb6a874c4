/*
 * Makes the friend leave the given table by sending the "leave" move through TablePlay.friendMove.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Друг выходит из стола. */
suspend fun friendLeave(client: HappierClient, table: TableItem) {
    // Exceptions reach the caller uncaught.
    TablePlay.friendMove(client, table, "leave")
}
