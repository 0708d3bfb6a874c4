package com.zenmerex.app.ui.games.tables

import com.zenmerex.app.core.games.tables.TableItem
import com.zenmerex.app.core.games.tables.TablePlay
import com.zenmerex.app.core.sync.HappierClient

/** Запускает стол. */
suspend fun startTable(client: HappierClient, id: String): TableItem.Change? =
    TablePlay.start(client, id)
