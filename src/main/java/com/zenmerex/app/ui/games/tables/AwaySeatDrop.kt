package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.games.tables.TableView
import com.zenmerex.app.core.sync.HappierClient

/** The away player drops their seat at the table. */
internal suspend fun awaySeatDrop(
    client: HappierClient, v: TableView, seat: Int,
): TableItem.Change = TablePlay.dropSeat(client, v.table.id, seat)
