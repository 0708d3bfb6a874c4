/*
 * Suspends while TablePlay holds the table with this id, and returns its TableItem.Change as is.
 */
package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

suspend fun holdTable(client: HappierClient, id: String): TableItem.Change {
    return TablePlay.hold(client, id)
}
