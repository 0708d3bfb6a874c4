package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Send a reminder for a seat; the resulting change comes back. */
internal suspend fun remindSeat(client: HappierClient, id: String, seat: Int): TableItem.Change =
    TablePlay.remind(client, id, seat)
