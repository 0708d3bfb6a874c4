package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/**
 * Returns TablePlay.remind's change as is; exceptions from it reach the caller.
 */
suspend fun remindSeat(client: HappierClient, id: String, seat: Int): TableItem.Change {
    return TablePlay.remind(client, id, seat)
}
