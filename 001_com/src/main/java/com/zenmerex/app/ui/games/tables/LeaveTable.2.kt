package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Выйти из-за стола. */
private suspend fun leaveTable(client: HappierClient, table: TableItem) {
    // Failures are not caught here and reach the caller.
    TablePlay.friendMove(client, table, "leave")
}
