/*
 * Suspends while TablePlay sends a reminder for the given seat at this table, and returns its
 * change.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

suspend fun remindSeatAgain(client: HappierClient, id: String, seat: Int): TableItem.Change {
    return TablePlay.remind(client, id, seat)
}
