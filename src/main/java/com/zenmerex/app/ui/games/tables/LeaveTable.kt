/*
 * Sends a "leave" move for the table through TablePlay.friendMove; nothing here catches its
 * errors.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

suspend fun leaveTable(client: HappierClient, table: TableItem) {
    TablePlay.friendMove(client, table, "leave")
}
